package unified.vpn.sdk;

parcelable NotificationData;
