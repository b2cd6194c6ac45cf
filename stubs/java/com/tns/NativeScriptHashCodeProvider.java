/*
 * Stand-in for the script runtime's interface of the same name (see Runtime).
 * Every generated binding implements it so the script side can reach the Java base methods.
 */
package com.tns;

public interface NativeScriptHashCodeProvider {
    int hashCode__super();

    boolean equals__super(Object other);
}
