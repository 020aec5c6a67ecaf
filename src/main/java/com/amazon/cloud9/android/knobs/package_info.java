/*
 * Declares an empty package-private interface that carries the NonnullByDefault annotation.
 */
package com.amazon.cloud9.android.knobs;

import com.amazon.cloud9.annotation.NonnullByDefault;

@NonnullByDefault
interface package_info {}
