/*
 * Fetches the A2DP profile proxy asynchronously and passes it to a callback the caller supplies.
 * request registers this object as the listener for the profile, onServiceConnected hands the
 * proxy to the callback, and a disconnect does nothing.
 */
package mx.pelderen.iotbluetoothradio.conexionbt;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

public class BluetoothA2DPRequester implements BluetoothProfile.ServiceListener {
    private Callback callback;

    public BluetoothA2DPRequester(Callback callback) {
        this.callback = callback;
    }

    public void request(Context context, BluetoothAdapter adapter) {
        adapter.getProfileProxy(context, this, BluetoothProfile.A2DP);
    }

    @Override
    public void onServiceConnected(int perfil, BluetoothProfile proxy) {
        // The cast matches the A2DP profile that request asks the adapter for.
        callback.onA2DPProxyReceived((BluetoothA2dp) proxy);
    }

    @Override
    public void onServiceDisconnected(int perfil) {
    }

    public interface Callback {
        void onA2DPProxyReceived(BluetoothA2dp proxy);
    }
}
