// Stand-in for the Flutter engine's event sink (a stand-in named in the README).
package channel;

/** Stand-in for the Flutter engine's event sink: the host hands each event to the Dart side. */
public interface EventCallback {
    void success(Object event);
}
