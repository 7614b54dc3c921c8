package com.obroria.jelly.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obroria.jelly.R;
import com.obroria.jelly.TabActivity;
import com.obroria.jelly.chat.ConversationActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Class in charge of the display notification interface
 */
public class Notification {

    private Context context;

    private SharedPreferences sharedPreferences;

    private Gson gson;

    /**
     * Class used to manage the information that will appear in the notification
     */
    class Data {
        private Integer senderId;
        private String type;
        private String title;
        private String text;
        private String icon;
        private String image;

        Data(Integer senderId, String type, String title, String text, String icon, String image) {
            this.senderId = senderId;
            this.type = type;
            this.title = title;
            this.text = text;
            this.icon = icon;
            this.image = image;
        }

        public Integer getSenderId() {
            return senderId;
        }

        public void setSenderId(Integer senderId) {
            this.senderId = senderId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }

    /**
     * Constructor of the class where the context of the activity is received and other configuration properties are defined.
     *
     * @param context it is the context where the class is called.
     */
    public Notification(Context context) {
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences("JellyNotifications", Context.MODE_PRIVATE);
        this.gson = new Gson();
    }

    /**
     * Method that defines a simple notification.
     *
     * @param senderId  it is the notification identifier and the sender's ID.
     * @param type      it is the type of message, e.g. text, image, video, location, gift or announcement.
     * @param title     it is the title of the notification that can be a user name.
     * @param text      it is the message to show.
     * @param icon      it is the user's image that will be shown in the notification.
     * @param image     it is the image that will be shown if it is a message of type image.
     * @param isMessage is a boolean, if the notification is a message or an announcement.
     */
    public void showSimpleNotification(Integer senderId, String type, String title, String text, String icon, String image, boolean isMessage) {
        Data data = new Data(senderId, type, title, text, icon, image);

        if (data.getIcon() != null && !data.getIcon().trim().isEmpty()) {
            getLargeIconAsync(data, null, isMessage);
        } else {
            showSingleNotification(context, data, null, null, isMessage);
        }
    }

    /**
     * Method that defines a simple notification or a group of notifications from the same sender.
     *
     * @param senderId  it is the notification identifier and the sender's ID.
     * @param type      it is the type of message, e.g. text, image, video, location, gift or announcement.
     * @param title     it is the title of the notification that can be a user name.
     * @param text      it is the message to show.
     * @param icon      it is the user's image that will be shown in the notification.
     * @param image     it is the image that will be shown if it is a message of type image.
     * @param isMessage is a boolean, if the notification is a message or an announcement.
     */
    public void show(Integer senderId, String type, String title, String text, String icon, String image, boolean isMessage) {
        Data data = new Data(senderId, type, title, text, icon, image);

        // The pending list is stored per sender under the sender id as text, so a null senderId
        // fails here before anything is shown.
        String json = sharedPreferences.getString(Integer.toString(data.getSenderId()), null);
        List<Data> notificationLists = new ArrayList<>();
        if (json != null) {
            Type collectionType = new TypeToken<List<Data>>() {
            }.getType();
            // Gson rebuilds the Data entries from the JSON written below, so field names must stay
            // stable or older stored lists lose their values.
            notificationLists = gson.fromJson(json, collectionType);
        }
        // The new entry is appended after reading, so the list size is 1 only for a sender's first
        // pending notification.
        notificationLists.add(data);

        String notificationList = gson.toJson(notificationLists);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The whole list is written back on every call; it is cleared only when the conversation
        // is opened or by the delete broadcast, so it grows while notifications stay unread.
        editor.putString(Integer.toString(data.getSenderId()), notificationList);
        editor.apply();

        // When an icon is present the single-or-group choice is made inside the async callback
        // instead, using the same list.
        if (data.getIcon() != null && !data.getIcon().trim().isEmpty()) {
            getLargeIconAsync(data, notificationLists, isMessage);
        } else {
            // A single stored entry gets the rich single layout with optional big picture; two or
            // more switch to the inbox layout.
            if (notificationLists.size() == 1) {
                if (data.getImage() != null && !data.getImage().trim().isEmpty()) {
                    getImageAsync(data, null, isMessage);
                } else {
                    showSingleNotification(context, data, null, null, isMessage);
                }
            } else {
                showGroupNotification(context, data, notificationLists, isMessage);
            }
        }
    }

    /**
     * Method to obtain the user image avatar from an URL asynchronously, using Glide.
     *
     * @param data                    contains the information that we are going to display in the notification.
     * @param previousNotificationsCache is an array of the previous notifications of the conversation, so
     * if it is null or has a single entry we will show a simple notification.
     * @param isMessage              is a boolean, if the notification is a message or an announcement.
     */
    private void getLargeIconAsync(Data data, List<Data> previousNotificationsCache, boolean isMessage) {
        // Glide targets are posted to the main looper, so this method may be called from a
        // background thread such as a push handler.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post( new Runnable() {
            // A one-element array lets the anonymous callbacks write the bitmap, since captured
            // locals must be effectively final.
            final Bitmap[] bitmap = {null};

            @Override
            public void run() {
                Glide.with(context).asBitmap().load(data.getIcon()).error(R.drawable.logo_jelly_circle)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                // On failure the bundled logo is used as the avatar, so a bad icon
                                // URL still produces a notification.
                                bitmap[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_jelly_circle);

                                // A null cache means the call came from showSimpleNotification,
                                // which always shows a single notification.
                                if (previousNotificationsCache == null || previousNotificationsCache.size() == 1) {
                                    if (data.getImage() != null && !data.getImage().trim().isEmpty()) {
                                        getImageAsync(data, bitmap[0], isMessage);
                                    } else {
                                        showSingleNotification(context, data, bitmap[0], null, isMessage);
                                    }
                                } else {
                                    // The group layout ignores the downloaded avatar and always
                                    // shows the logo as its large icon.
                                    showGroupNotification(context, data, previousNotificationsCache, isMessage);
                                }
                            }

                            @Override
                            public void onResourceReady(@NonNull Bitmap resourse, @Nullable Transition<? super Bitmap> transition) {
                                bitmap[0] = resourse;

                                if (previousNotificationsCache == null || previousNotificationsCache.size() == 1) {
                                    if (data.getImage() != null && !data.getImage().trim().isEmpty()) {
                                        getImageAsync(data, bitmap[0], isMessage);
                                    } else {
                                        showSingleNotification(context, data, bitmap[0], null, isMessage);
                                    }
                                } else {
                                    showGroupNotification(context, data, previousNotificationsCache, isMessage);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Method to obtain an image from a URL asynchronously, using Glide.
     *
     * @param data   contains the information that we are going to display in the notification.
     * @param icon   is the user's image that will be shown in the notification.
     * @param isMessage is a boolean, if the notification is a message or an announcement.
     */
    private void getImageAsync(Data data, Bitmap icon, boolean isMessage) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post( new Runnable() {
            final Bitmap[] bitmap = {null};

            @Override
            public void run() {
                // If the image fails to load, the notification is shown without the big picture.
                Glide.with(context).asBitmap().load(data.getImage()).error(R.drawable.logo_jelly_circle)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                showSingleNotification(context, data, icon, null, isMessage);
                            }

                            @Override
                            public void onResourceReady(@NonNull Bitmap resourse, @Nullable Transition<? super Bitmap> transition) {
                                bitmap[0] = resourse;

                                showSingleNotification(context, data, icon, bitmap[0], isMessage);
                            }
                        });
            }
        });
    }

    /**
     * Display a simple notification.
     *
     * @param context   context where the method is called.
     * @param data      contains the information that we are going to display in the notification.
     * @param icon      is the user's image that will be shown in the notification.
     * @param image     is the image that will be shown if it is a message of type image.
     * @param isMessage is a boolean, if the notification is a message or an announcement.
     */
    private void showSingleNotification(Context context, Data data, Bitmap icon, Bitmap image, boolean isMessage) {
        // Every notification uses the sender id as its id, so a later one for the same sender
        // replaces the earlier one instead of stacking.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "jelly_channel_id")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setGroup("com.obroria.jelly")
                .setGroupSummary(true)
                .setContentTitle(data.getTitle())
                .setContentText(getContent(data))
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(icon != null ? getCircleBitmap(icon) : BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_jelly_circle))
                .setContentIntent(getContentIntent(data.getSenderId(), isMessage))
                .setDeleteIntent(getDeleteIntent(data.getSenderId()))
                .setAutoCancel(true);

        if (image != null) {
            notification.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image));
        }

        android.app.Notification summaryNotification = notification.build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // A null senderId fails on unboxing here.
        notificationManager.notify(data.getSenderId(), summaryNotification);
    }

    /**
     * Method to display a notification grouping several notifications that will be sent by the same user.
     *
     * @param context   context where the method is called.
     * @param data      contains the information that we are going to display in the notification.
     * @param dataList  is the list of notifications that we are going to display.
     * @param isMessage is a boolean, if the notification is a message or an announcement.
     */
    private void showGroupNotification(Context context, Data data, List<Data> dataList, boolean isMessage) {
        NotificationCompat.InboxStyle notifications = new NotificationCompat.InboxStyle();

        // Lines are added oldest first, in stored order; InboxStyle may show only some of them.
        for (Data notification : dataList) {
            notifications.addLine(getContent(notification));
        }

        // The count covers every stored entry, including the current one, e.g. three pending
        // messages give "3 " plus the new_messages string.
        notifications.setSummaryText(dataList.size() + " " + context.getResources().getString(R.string.new_messages));

        android.app.Notification summaryNotification = new NotificationCompat.Builder(context, "jelly_channel_id")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setStyle(notifications)
                .setGroup("com.obroria.jelly")
                .setGroupSummary(true)
                .setContentTitle(data.getTitle())
                .setContentText(getContent(data))
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_jelly_circle))
                .setContentIntent(getContentIntent(data.getSenderId(), isMessage))
                .setDeleteIntent(getDeleteIntent(data.getSenderId()))
                .setAutoCancel(true)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(data.getSenderId(), summaryNotification);
    }

    /**
     * Method that, depending on the type, sends different information to the notification.
     *
     * @param data contains the information that we are going to display in the notification.
     * @return the text to show in the notification.
     */
    private String getContent(Data data) {
        // A null type throws here; plain text types and unknown types fall through to the raw
        // text.
        if (data.getType().equals("image")) {
            // Media types get an emoji prefix and two spaces, and the localized type name replaces
            // empty or blank text.
            return new String(Character.toChars(0x1F4F7)) + "  " + (data.getText() != null && !data.getText().trim().isEmpty() ? data.getText() : context.getResources().getString(R.string.photo));
        } else if (data.getType().equals("video")) {
            return new String(Character.toChars(0x1F3A5)) + "  " + (data.getText() != null && !data.getText().trim().isEmpty() ? data.getText() : context.getResources().getString(R.string.video));
        } else if (data.getType().equals("location")) {
            return new String(Character.toChars(0x1F5FA)) + "  " + (data.getText() != null && !data.getText().trim().isEmpty() ? data.getText() : context.getResources().getString(R.string.location));
        } else if (data.getType().equals("gift")) {
            return new String(Character.toChars(0x1F381)) + "  " + (data.getText() != null && !data.getText().trim().isEmpty() ? data.getText() : context.getResources().getString(R.string.gift));
        } else if (data.getType().equals("announcement")) {
            // Announcement text is a key matched exactly; unmatched keys are shown as the raw
            // text.
            if ("answered_videocall".equals(data.getText())) {
                return context.getResources().getString(R.string.answered_videocall);
            } else if ("missed_videocall".equals(data.getText())) {
                return context.getResources().getString(R.string.missed_videocall);
            } else if ("answered_call".equals(data.getText())) {
                return context.getResources().getString(R.string.answered_call);
            } else if ("missed_call".equals(data.getText())) {
                return context.getResources().getString(R.string.missed_call);
            }
        }

        return data.getText();
    }

    /**
     * Method that creates the PendingIntent that is sent when the notification is deleted
     *
     * @param senderId is the notification identifier and sender ID.
     * @return the broadcast PendingIntent.
     */
    private PendingIntent getDeleteIntent(int senderId) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction(NotificationBroadcastReceiver.NOTIFICATION_DELETE_ACTION);
        intent.putExtra("NOTIFICATION_ID", senderId);

        // The sender id as request code keeps one delete intent per sender, so FLAG_CANCEL_CURRENT
        // replaces only that sender's earlier intent and its NOTIFICATION_ID extra.
        return PendingIntent.getBroadcast(context, senderId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Method that creates the PendingIntent that is sent when the notification is pressed.
     *
     * @param senderId  is the notification identifier and sender ID.
     * @param isMessage Is a boolean, if the notification is a message or an announcement.
     * @return the activity PendingIntent.
     */
    private PendingIntent getContentIntent(int senderId, boolean isMessage) {
        Intent activityResultIntent = new Intent(context, TabActivity.class);

        TaskStackBuilder resultBackStackBuilder = TaskStackBuilder.create(context);
        // The back stack places TabActivity under the conversation, so pressing back from the chat
        // returns to the tabs.
        resultBackStackBuilder.addParentStack(TabActivity.class);
        resultBackStackBuilder.addNextIntent(activityResultIntent);

        if (isMessage) {
            Intent messageResultIntent = new Intent(context, ConversationActivity.class);
            messageResultIntent.putExtra("FRIEND_ID", senderId);
            resultBackStackBuilder.addNextIntent(messageResultIntent);
        }

        // The sender id as request code gives each sender's notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT overwrites only that sender's extras.
        return resultBackStackBuilder.getPendingIntent(senderId, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Method to convert the user's image into a circular image.
     *
     * @param source image to convert.
     * @return is the converted image.
     */
    private Bitmap getCircleBitmap(Bitmap source) {
        int bitmapHeight;
        int bitmapWidth;
        Bitmap outputImage;

        Rect srcRectStart;
        Rect destRectStart;
        float radius;

        // The source is center-cropped to a square whose side is the shorter dimension, e.g.
        // 300x200 takes columns 50 to 250.
        if (source.getWidth() > source.getHeight()) {
            bitmapHeight = source.getHeight();
            bitmapWidth = source.getHeight();
            outputImage = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

            int srcLeftStart = (source.getWidth() - source.getHeight()) / 2;
            int srcRightStart = srcLeftStart + source.getHeight();
            int srcBottomStart = source.getHeight();

            srcRectStart = new Rect(srcLeftStart, 0, srcRightStart, srcBottomStart);
            destRectStart = new Rect(0, 0, bitmapWidth, bitmapHeight);

            // Integer division happens before the float conversion, so odd sides lose half a
            // pixel, e.g. 201 gives a radius of 100.
            radius = source.getHeight() / 2;
        } else {
            bitmapHeight = source.getWidth();
            bitmapWidth = source.getWidth();
            outputImage = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

            // In portrait, rows are cropped from the center, e.g. 200x300 takes rows 50 to 250.
            int srcTopStart = (source.getHeight() - source.getWidth()) / 2;
            int srcBottomStart = srcTopStart + source.getWidth();

            srcRectStart = new Rect(0, 0 + srcTopStart, source.getWidth(), srcBottomStart);
            destRectStart = new Rect(0, 0, bitmapWidth, bitmapHeight);

            radius = source.getWidth() / 2;
        }

        Canvas canvas = new Canvas(outputImage);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // The opaque circle serves only as a mask; its colour never shows because SRC_IN keeps
        // source pixels only where the circle is drawn.
        canvas.drawCircle(radius, radius, radius, paint);
        // SRC_IN must be set after the circle and before drawing the bitmap, so the image is
        // clipped to the circle and the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, srcRectStart, destRectStart, paint);

        return outputImage;
    }

}
