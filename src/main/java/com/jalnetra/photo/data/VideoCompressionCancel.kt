/*
 * Calls the progress cancel and then the transformer cancel, passing any Throwable from either to
 * onError instead of letting it propagate.
 */
package com.jalnetra.photo.data

/**
 * 分别停止进度与 Transformer，各自隔离失败，保证一方抛异常时另一方仍会被调用。
 */
object VideoCompressionCancel {
  fun stopExport(
    cancelProgress: () -> Unit,
    cancelTransformer: () -> Unit,
    onError: (Throwable) -> Unit = {}
  ) {
    try {
      cancelProgress()
    } catch (t: Throwable) {
      onError(t)
    }
    try {
      cancelTransformer()
    } catch (t: Throwable) {
      onError(t)
    }
  }
}
