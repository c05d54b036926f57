/*
 * Stand-in for an obfuscated library class that no registry serves under this name. The app only
 * reads its shared handle, so it holds nothing else.
 */
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
