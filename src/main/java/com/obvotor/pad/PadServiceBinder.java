/*
 * Holds one process-wide instance built on the application context, so the binding can outlive any
 * single screen. setListener stores the listener and handler and starts the bind, and the
 * connection then registers the callback stub with the service. Events arrive on binder threads,
 * go through post onto the handler, and are checked against the current listener before dispatch.
 * removeListener reverses this: it clears the listener, unregisters the stub and unbinds. Only one
 * listener and one handler are held at a time.
 */
package com.obvotor.pad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

import com.obvotor.pad.server.GamePadService;

/**
 * The client side of GamePadService: binds it, registers for its pad events and hands them to one
 * ControllerListener on that listener's Handler.
 */
public class PadServiceBinder {
    private static final String TAG = "PadServiceBinder";
    private static PadServiceBinder instance;

    private final Context context;
    private IPadCommand padCommand;
    private boolean bound;
    private ControllerListener listener;
    private Handler handler;

    private PadServiceBinder(Context context) {
        this.context = context;
    }

    public static synchronized PadServiceBinder getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps the singleton from holding on to an Activity.
            instance = new PadServiceBinder(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Binds the pad service (once) and sends its events to the listener, on the handler.
     */
    public void setListener(ControllerListener listener, Handler handler) {
        // A later call replaces the listener and handler. Runnables already queued on the old
        // handler read the listener field only when they run, so they reach the new listener.
        this.listener = listener;
        this.handler = handler;
        // bound prevents a second bind. It stays false if bindService fails, so the next
        // setListener tries again.
        if (!bound) {
            bound = context.bindService(new Intent(context, GamePadService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stops the events and unbinds the service.
     */
    public void removeListener() {
        listener = null;
        if (padCommand != null) {
            try {
                // Unregistering while the command interface is still usable takes this stub out of
                // the service's callback list before the binding goes away.
                padCommand.unRegisterCallback(callback, null);
            } catch (RemoteException e) {
                Log.e(TAG, "unRegisterCallback", e);
            }
            // Clearing padCommand here makes getPadList and isKeysDown answer as unbound straight
            // away, without waiting for onServiceDisconnected.
            padCommand = null;
        }
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }

    /**
     * The connected pads, or null while the service is not bound.
     */
    public PadInfo[] getPadList() {
        if (padCommand == null) {
            return null;
        }
        try {
            return padCommand.getPadList();
        } catch (RemoteException e) {
            Log.e(TAG, "getPadList", e);
            return null;
        }
    }

    /**
     * True when every key is held on the pad with that controller id; false while unbound.
     */
    public boolean isKeysDown(int deviceId, int[] keys) {
        if (padCommand == null) {
            return false;
        }
        try {
            return padCommand.isKeysDown(deviceId, keys);
        } catch (RemoteException e) {
            Log.e(TAG, "isKeysDown", e);
            return false;
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The callback is registered on each connection, so a reconnect after the service
            // process restarts registers it again.
            padCommand = IPadCommand.Stub.asInterface(service);
            if (padCommand == null) {
                return;
            }
            try {
                padCommand.registerCallback(callback, null);
            } catch (RemoteException e) {
                Log.e(TAG, "registerCallback", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service process went away. The binding stays, so bound stays true and
            // Android reconnects when the service comes back.
            padCommand = null;
        }
    };

    private void post(final Runnable dispatch) {
        // The handler is read once into a local, so it cannot turn null between the check and the
        // post. With no handler set, the event is dropped.
        Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is checked on the handler's thread when the runnable runs, so
                    // events queued before removeListener are discarded.
                    if (listener != null) {
                        dispatch.run();
                    }
                }
            });
        }
    }

    private final IPadCallback.Stub callback = new IPadCallback.Stub() {
        @Override
        public void onStateEvent(final PadStateEvent event) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onStateEvent(event);
                }
            });
        }

        @Override
        public void onKeyEvent(final PadKeyEvent event) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Action 0 goes to onKeyDown, 1 to onKeyUp, and -1 to onKeyPressure with the
                    // trigger level. Any other action reaches no listener method.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        listener.onKeyDown(event.getKeyCode(), event);
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        listener.onKeyUp(event.getKeyCode(), event);
                    } else if (event.getAction() == -1) {
                        listener.onKeyPressure(event.getKeyCode(), event.getPressure(), event);
                    }
                }
            });
        }

        @Override
        public void onMotionEvent(final PadMotionEvent event) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Axis 200 goes to the left stick and 201 to the right; any other axis is
                    // ignored.
                    if (event.getAxis() == 200) {
                        listener.onLeftStick(event.getX(), event.getY(), event);
                    } else if (event.getAxis() == 201) {
                        listener.onRightStick(event.getX(), event.getY(), event);
                    }
                }
            });
        }
    };
}
