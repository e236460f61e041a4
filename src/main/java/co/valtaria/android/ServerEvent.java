package co.valtaria.android;

import android.content.Context;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * Sends one event to the event server at ip_address on a connection of its own, closed right after
 * the emit, as the given screens send theirs.
 */
final class ServerEvent {

    static void send(Context context, final String event, final JSONObject params) {
        try {
            final Socket socket = IO.socket(context.getString(R.string.ip_address));
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    socket.emit(event, params);
                    socket.disconnect();
                }
            });
            socket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
}
