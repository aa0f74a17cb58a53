/* Stand-in for the native library "solvaro" (on-device inference over llama.cpp), which can't be
 * had on the build machine, nor a model. It implements Llama's natives with plain rules:
 * - a model is any readable file that starts with the bytes GGUF; its handle keeps nCtx;
 * - completion gives the prompt's words back, one piece a token, until nPredict pieces, a stop
 *   word or nativeAbort;
 * - an embedding is a fixed-length vector hashed from the text's character trigrams. */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define DIM 64

typedef struct { int ctx; int threads; int embed; } Model;

static volatile int aborted = 0;

static jlong load(JNIEnv *env, jstring path, jint nThreads, jint nCtx, int embed) {
  const char *p = (*env)->GetStringUTFChars(env, path, NULL);
  FILE *f = fopen(p, "rb");
  (*env)->ReleaseStringUTFChars(env, path, p);
  char magic[4];
  int good = f && fread(magic, 1, 4, f) == 4 && memcmp(magic, "GGUF", 4) == 0;
  if (f) fclose(f);
  if (!good) return 0;
  Model *m = malloc(sizeof *m);
  m->ctx = nCtx; m->threads = nThreads; m->embed = embed;
  return (jlong) (intptr_t) m;
}

JNIEXPORT void JNICALL Java_com_solvaro_app_Llama_nativeInit(JNIEnv *env, jclass c) { aborted = 0; }

JNIEXPORT jlong JNICALL Java_com_solvaro_app_Llama_nativeLoad(JNIEnv *env, jclass c,
    jstring path, jint nThreads, jint nCtx) {
  return load(env, path, nThreads, nCtx, 0);
}

JNIEXPORT jlong JNICALL Java_com_solvaro_app_Llama_nativeLoadEmbed(JNIEnv *env, jclass c,
    jstring path, jint nThreads, jint nCtx) {
  return load(env, path, nThreads, nCtx, 1);
}

JNIEXPORT jint JNICALL Java_com_solvaro_app_Llama_nativeCtx(JNIEnv *env, jclass c, jlong h) {
  return h ? ((Model *) (intptr_t) h)->ctx : 0;
}

JNIEXPORT void JNICALL Java_com_solvaro_app_Llama_nativeFree(JNIEnv *env, jclass c, jlong h) {
  free((Model *) (intptr_t) h);
}

JNIEXPORT void JNICALL Java_com_solvaro_app_Llama_nativeAbort(JNIEnv *env, jclass c) { aborted = 1; }

static int is_space(char ch) { return ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r'; }

JNIEXPORT jstring JNICALL Java_com_solvaro_app_Llama_nativeComplete(JNIEnv *env, jclass c,
    jlong h, jstring prompt, jint nPredict, jfloat temp, jfloat topP, jint topK, jfloat minP,
    jfloat repeatPenalty, jfloat presencePenalty, jobjectArray stopWords, jobject cb) {
  aborted = 0;
  const char *p = (*env)->GetStringUTFChars(env, prompt, NULL);
  char *out = calloc(strlen(p) + 2, 1);
  size_t outLen = 0;
  jmethodID onToken = cb ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "onToken",
      "(Ljava/lang/String;)V") : NULL;
  jsize nStop = stopWords ? (*env)->GetArrayLength(env, stopWords) : 0;
  struct timespec pause = {0, 5000000};   // about 5 ms a token, so a completion can be aborted
  const char *s = p;
  for (int n = 0; n < nPredict && !aborted; n++) {
    while (is_space(*s)) s++;
    if (!*s) break;
    const char *e = s;
    while (*e && !is_space(*e)) e++;
    size_t add = (outLen ? 1 : 0) + (size_t) (e - s);
    if (outLen) out[outLen] = ' ';
    memcpy(out + outLen + (outLen ? 1 : 0), s, (size_t) (e - s));
    out[outLen + add] = 0;
    int stop = 0;
    for (jsize i = 0; i < nStop && !stop; i++) {
      jstring w = (jstring) (*env)->GetObjectArrayElement(env, stopWords, i);
      const char *ws = (*env)->GetStringUTFChars(env, w, NULL);
      stop = *ws && strstr(out, ws) != NULL;
      (*env)->ReleaseStringUTFChars(env, w, ws);
      (*env)->DeleteLocalRef(env, w);
    }
    if (stop) break;
    if (onToken) {
      jstring piece = (*env)->NewStringUTF(env, out + outLen);
      (*env)->CallVoidMethod(env, cb, onToken, piece);
      (*env)->DeleteLocalRef(env, piece);
      if ((*env)->ExceptionCheck(env)) break;
    }
    outLen += add;
    s = e;
    nanosleep(&pause, NULL);
  }
  out[outLen] = 0;
  (*env)->ReleaseStringUTFChars(env, prompt, p);
  jstring r = (*env)->ExceptionCheck(env) ? NULL : (*env)->NewStringUTF(env, out);
  free(out);
  return r;
}

JNIEXPORT jfloatArray JNICALL Java_com_solvaro_app_Llama_nativeEmbed(JNIEnv *env, jclass c,
    jlong h, jstring text) {
  if (!h) return NULL;
  const char *t = (*env)->GetStringUTFChars(env, text, NULL);
  float v[DIM] = {0};
  size_t len = strlen(t);
  for (size_t i = 0; i < len; i++) {
    uint32_t x = 2166136261u;                          // FNV-1a over the trigram ending at i
    for (size_t j = i >= 2 ? i - 2 : 0; j <= i; j++) x = (x ^ (unsigned char) t[j]) * 16777619u;
    v[x % DIM] += (x >> 31) ? 1.0f : -1.0f;
  }
  (*env)->ReleaseStringUTFChars(env, text, t);
  float norm = 0;
  for (int i = 0; i < DIM; i++) norm += v[i] * v[i];
  norm = sqrtf(norm);
  if (norm > 0) for (int i = 0; i < DIM; i++) v[i] /= norm;
  jfloatArray r = (*env)->NewFloatArray(env, DIM);
  (*env)->SetFloatArrayRegion(env, r, 0, DIM, v);
  return r;
}
