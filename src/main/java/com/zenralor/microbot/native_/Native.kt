/*
 * Declares JNI methods whose bodies come from native code, inherited by subclasses.
 */
package com.zenralor.microbot.native_

abstract class Native {
    external fun hoho()
    external fun hihi()
    protected external fun test()
}
