package com.eldatec.libs.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Class that takes care about the player's information.
 * It provides a way to read and listen for the registered ID of the player,
 * as well as setting the id.
 *
 *  <h2>Usage</h2><br>
 *     This modules we have to init each time we open the app. In order for calling other modules from it,
 *     you can call getInstance() and then call the required methods.
 *
 *     <pre>
 *         PlayerInfo.init(context); // on Application onCreate
 *         PlayerInfo.getInstance() // on everywhere else...
 *
 *         // Setting the id
 *         PlayerInfo.getInstance().setId("id");
 *         PlayerInfo.getInstance().getId();
 *
 *          // Setting a listener
 *         PlayerInfo.getInstance().addListener(new PlayerInfoListener() {
 *             public void onIdHasChanged(String id) {
 *
 *             }
 *         }
 *     </pre>
 *
 * <br/><br/>
 * <strong><font color="red">Important:</font></strong> Do not forget to init this module at Application.onCreate() before using it
 */
public final class PlayerInfo {
    /**
     * Key under which the encoded id is stored. Changing it makes ids saved earlier unreadable
     * through getId.
     */
    private final static String ID_KEY = "UeiL8cofLfZBl105Pezn";

    private SharedPreferences mPreferences;

    private String mId;

    private Set<PlayerInfoListener> mListeners;

    /**
     * Assigned by the constructor. It is public and writable, so any code can replace it.
     */
    public static PlayerInfo sInstance;

    /**
     * Listener which lists the changes of ID in PlayerInfo.
     * In order to listen to changes on the player id, you can add a listener by using the
     * {@link PlayerInfo#addListener(PlayerInfoListener)} method.
     */
    public interface PlayerInfoListener {
        public void onIdHasChanged(String id);
    }

    /**
     * Registers itself as sInstance and reads the stored id only once, here.
     */
    private PlayerInfo(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mId = read(ID_KEY);
        mListeners = new CopyOnWriteArraySet<PlayerInfoListener>();
        sInstance = this;
    }

    /**
     * Adds a listener for listening for changes on the id.
     */
    public void addListener(PlayerInfoListener listener) {
        if(listener == null) Logger.log(this, "Tried to add a null listener to PlayerInfo");
        else mListeners.add(listener);
    }

    /**
     * Removes a listener that was added before. Like every other framework that supports listeners,
     * don't forget to remove them to avoid {@code memory leaks} or {@code unexpected behaviors}.
     * @return {@code true} if the listener was registered and got removed.
     */
    public boolean removeListener(PlayerInfoListener listener) {
        if(!mListeners.contains(listener)) return false;

        mListeners.remove(listener);
        return true;
    }

    /**
     * Sets the Id, returned from the server or detected from another way. The saved ID will be returned
     * from now on on calls to getId.
     *
     * If there were any changes on the id, then it will be saved, sent to all the listeners,
     * and returned on future calls to {@link PlayerInfo#getId()}.
     */
    public void setId(String newId) {
        // Null, empty or unchanged ids are ignored. Listeners are called only after a real change,
        // once the value has been queued for saving; apply writes asynchronously.
        if (newId != null && !newId.isEmpty() ) {
            if (!newId.equals(mId) ) {
                mId = newId;
                save(ID_KEY, mId);
                // The set is copied on write, so listeners may be added or removed from inside this
                // callback.
                for (PlayerInfoListener listener : mListeners) {
                    listener.onIdHasChanged(newId);
                }
            }
        }
    }

    /**
     * Returns the saved id as it was set during the last {@link PlayerInfo#setId(String)} call.
     * If the id was never set, then it will return null.
     */
    public String getId() {return mId;}

    private void save(String key, String value) {
        mPreferences.edit().putString(key, Encoder.encrypt(value)).apply();
    }

    private String read(String key) {
        String secureValue = mPreferences.getString(key, null);
        // Stored values pass through Encoder.decrypt. A missing key yields null.
        return secureValue != null ? Encoder.decrypt(secureValue) : secureValue;

    }

    /**
     * Inits an instance of this class with context ensuring that the instance will be a singleton.
     * @return  If there was already an existing instance, it will return it. If not, then will create a new one and return it.
     */
    public static synchronized PlayerInfo init(Context context) {
        // synchronized so that concurrent first calls create only one instance. Later calls return
        // the existing instance and ignore their context.
        return sInstance != null ? sInstance : new PlayerInfo(context);
    }

    /**
     *
     * @return Returns the instance of this class that was previously inited with context by using {@link PlayerInfo#init(Context)}.
     */
    public static PlayerInfo getInstance() {
        // Throws until init has been called at least once.
        if(sInstance == null) throw new IllegalStateException("You must init the player info module before calling this method. Start by calling PlayerInfo.init(context).");
        return sInstance;
    }
}
