package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;

/**
 * The users in goUp.sqlite; the first one is the current user.
 */
public class UserManager {
    private static UserManager instance;
    private Context context;

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    public void setUp(Context context) {
        this.context = context;
    }

    /** The first user, added when there is none. */
    public User getCurrentUser() {
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        String columns = "SELECT user_id, name, gender, age, height, weight FROM user ORDER BY user_id LIMIT 1";
        Cursor c = db.rawQuery(columns, null);
        if (!c.moveToFirst()) {
            c.close();
            db.execSQL("INSERT INTO user (name, gender, age, height, weight) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{"", User.Gender.MALE.ordinal(), 30, 175, 70});
            c = db.rawQuery(columns, null);
            c.moveToFirst();
        }
        User user = new User(c.getInt(0), c.getString(1), User.Gender.values()[c.getInt(2)], c.getInt(3), c.getInt(4), c.getInt(5));
        c.close();
        return user;
    }

    /** Stores the user's gender, age, height and weight as the watch reports them. */
    public void save(User user) {
        GoUpDB.getInstance(context).getWritableDatabase().execSQL(
                "UPDATE user SET gender = ?, age = ?, height = ?, weight = ? WHERE user_id = ?",
                new Object[]{user.gender.ordinal(), user.deviceAge, user.height, user.weight, user.userID});
    }

    /** The user's weight in pounds, whichever unit the settings keep it in. */
    public double getWeightInLB(User user) {
        Settings settings = Session.getInstance().settings;
        if (settings != null && settings.weightUnit == Settings.WeightUnit.LB) {
            return user.weight;
        }
        return user.weight * 2.20462;
    }
}
