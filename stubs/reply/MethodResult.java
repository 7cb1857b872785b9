// Stand-in for the Flutter engine's method-call result (a stand-in named in the README).
package reply;

/** Stand-in for the Flutter engine's method-call result. */
public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
