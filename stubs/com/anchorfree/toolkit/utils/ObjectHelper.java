// Stand-in for ObjectHelper of an outside toolkit library that is not served: only the member
// that this library calls, handed on to java.util.Objects.
package com.anchorfree.toolkit.utils;

import androidx.annotation.Nullable;

import java.util.Objects;

public final class ObjectHelper {

    private ObjectHelper() {
    }

    public static <T> T requireNonNull(@Nullable T value) {
        return Objects.requireNonNull(value);
    }
}
