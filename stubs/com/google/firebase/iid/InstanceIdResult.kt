// Stand-in for the Firebase Instance ID service: the result that carries the token.
package com.google.firebase.iid

class InstanceIdResult(val token: String)
