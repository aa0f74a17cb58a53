package com.solvaro.app;

/** Thin JNI wrapper over the native "solvaro" library. */
public final class Llama {
  static { System.loadLibrary("solvaro"); }
  public static native void nativeInit();
  /**
   * The returned long is the handle passed to nativeComplete, nativeCtx and nativeFree.
   */
  public static native long nativeLoad(String path, int nThreads, int nCtx);
  /** Load a model in embeddings mode. */
  public static native long nativeLoadEmbed(String path, int nThreads, int nCtx);
  /** Embedding vector for a single text. */
  public static native float[] nativeEmbed(long handle, String text);
  public interface TokenCallback { void onToken(String piece); }
  public static native String nativeComplete(long handle, String prompt, int nPredict,
      float temp, float topP, int topK, float minP, float repeatPenalty,
      float presencePenalty, String[] stopWords, TokenCallback cb);
  /**
   * Takes no handle, so it is not tied to one loaded model.
   */
  public static native void nativeAbort();
  public static native void nativeFree(long handle);
  /** The context size of a loaded handle. */
  public static native int nativeCtx(long handle);
}
