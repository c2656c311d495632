/*
 * Holds only a private logging tag constant and no behavior.
 */
package com.obnolix.carpass.firebase;

public class MyFirebaseInstanceIDService {
    private static final String TAG = "MyFirebaseIIDService";
}
