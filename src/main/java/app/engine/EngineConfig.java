package app.engine;

import java.util.concurrent.ExecutorService;

import io.flutter.embedding.engine.FlutterJNI;

/** What the engine is started with: build flags, its JNI and the thread pool for background work. */
public final class EngineConfig {
    public boolean enableDebug;
    public boolean enableProfile;
    public FlutterJNI jni;
    public ExecutorService executor;
}
