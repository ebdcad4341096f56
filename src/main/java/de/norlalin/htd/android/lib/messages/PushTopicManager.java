/*
 * Subscribes a logged-in user's device to push-messaging topics and later unsubscribes it,
 * reaching the Firebase Messaging API only through reflection. The singleton resolves the
 * messaging instance once, when it is constructed. If that lookup fails, the instance stays null
 * and every subscribe or unsubscribe call does nothing. subscribeTopics builds a topic set and
 * stores it in shared preferences under "topics". unsubscribeTopics reads that same stored set
 * back, so it only undoes what an earlier subscribeTopics recorded.
 */
package de.norlalin.htd.android.lib.messages;

import android.content.Context;
import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.analytics.Analytics;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PushTopicManager
{
    /**
     * Created on the first getInstance call and reused after that, so the messaging lookup runs
     * once per process.
     */
    private static PushTopicManager instance;
    /**
     * Messaging instance obtained by reflection, or null if the class lookup or the getInstance
     * call failed; every topic call checks it first.
     */
    private Object firebaseMessaging;

    public static PushTopicManager getInstance()
    {
        if( instance == null )
        {
            instance = new PushTopicManager();
        }

        return instance;
    }

    private PushTopicManager()
    {
        this.firebaseMessaging = loadFirebaseMessaging();
    }

    // FirebaseMessaging wird per Reflection geladen
    private Object loadFirebaseMessaging()
    {
        Object object = null;
        try
        {
            Method getInstance = Class.forName("com.google.firebase.messaging.FirebaseMessaging")
                .getDeclaredMethod("getInstance");
            AppLog.info(Analytics.TAG, "initFirebase: ");
            // Passing a Class object as the receiver works because getInstance is static, and
            // Method.invoke ignores the receiver for static methods.
            object = getInstance.invoke(Class.forName("com.google.firebase.messaging.FirebaseMessaging"));
        }
        catch (Exception e)
        {
            // Any failure, including a missing class, is only logged, and null is returned.
            AppLog.info(Analytics.TAG, e.toString());
        }
        return object;
    }

    private void subscribeTopic(String topic)
    {
        if( firebaseMessaging != null )
        {
            try
            {
                // The method is looked up again on each call. A failure here is logged per topic
                // and doesn't stop the caller's loop over the remaining topics.
                firebaseMessaging.getClass().getDeclaredMethod("subscribeToTopic", String.class).invoke(firebaseMessaging, topic);
            }
            catch (Exception e)
            {
                AppLog.info(Analytics.TAG, e.toString());
            }
        }
    }

    private void unsubscribeTopic(String topic)
    {
        if( firebaseMessaging != null )
        {
            try
            {
                firebaseMessaging.getClass().getDeclaredMethod("unsubscribeFromTopic", String.class).invoke(firebaseMessaging, topic);
            }
            catch (Exception e)
            {
                AppLog.info(Analytics.TAG, e.toString());
            }
        }
    }

    public void deleteFirebaseInstanceId()
    {
        try
        {
            Object object = Class.forName("com.google.firebase.iid.FirebaseInstanceId")
                    .getDeclaredMethod("getInstance")
                    .invoke(Class.forName("com.google.firebase.iid.FirebaseInstanceId"));
            // Resolves the instance-id singleton and calls deleteInstanceId on it, both by
            // reflection; any failure in either step is only logged.
            object.getClass().getDeclaredMethod("deleteInstanceId").invoke(object);
        }
        catch (Exception e)
        {
            AppLog.info(Analytics.TAG, e.toString());
        }
    }

    public void subscribeTopics()
    {
        Context context = AppContext.getContext();

        // Nothing is subscribed or stored unless a context exists and the database reports a
        // login.
        if (context == null || !DatabaseHelper.getInstance(context).isLoggedIn())
        {
            return;
        }

        SharedPreferences preferences = PrefsHelper.getPreferences();

        // A set, so duplicate topics collapse: if REG_MOB and pkvp hold the same value, that topic
        // is subscribed only once.
        Set<String> topics = new HashSet<>();
        topics.add("ALL");
        topics.add(preferences.getString("REG_MOB", ""));
        topics.add(DatabaseHelper.getInstance(context).getValue("pkvp"));

        Iterator<String> iter = topics.iterator();
        while( iter.hasNext() )
        {
            subscribeTopic(iter.next());
        }
        // The whole set is stored, including topics whose subscribe call failed, so
        // unsubscribeTopics later tries every one of them.
        preferences.edit().putStringSet("topics", topics).apply();
    }

    public void unsubscribeTopics()
    {
        // Null when subscribeTopics has never stored a set; then nothing is unsubscribed and
        // nothing is removed.
        Set<String> topics = PrefsHelper.getPreferences().getStringSet("topics", null);
        if( topics != null && !topics.isEmpty() )
        {
            Iterator<String> iter = topics.iterator();
            while( iter.hasNext() )
            {
                unsubscribeTopic(iter.next());
            }
            // The key is removed after the loop, so a second call finds no set and does nothing.
            PrefsHelper.getPreferences().edit()
                .remove("topics")
                .apply();
        }
    }
}
