// Stand-in for Google Play services' Scope (sign-in client): only the members this app calls.
package com.google.android.gms.common.api

/** Um escopo OAuth pedido na autorização. */
class Scope(val scopeUri: String)
