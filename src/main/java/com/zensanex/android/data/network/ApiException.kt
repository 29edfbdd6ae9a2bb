/*
 * An IOException that also carries a numeric status code alongside its message.
 */
package com.zensanex.android.data.network

import java.io.IOException

class ApiException(
    val statusCode: Int,
    message: String,
) : IOException(message)
