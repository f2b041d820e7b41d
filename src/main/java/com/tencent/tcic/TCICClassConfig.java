/*
 * Lets the class settings be written to a Parcel and rebuilt from one. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them. A field added, dropped or moved
 * must change in both places together, or every later field is read from the wrong bytes. The
 * getters and setters only return and assign.
 */
package com.tencent.tcic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * What the host hands the classroom screen under "tcic_init_config". The sign is the class token
 * (a.b.signature); the ids are read from it when the class opens.
 */
public class TCICClassConfig implements Parcelable {
    public String sign;
    public String token;
    public int classId;
    public String userId;
    public int schoolId;
    /**
     * Starts as an empty map because the Parcel constructor reads entries into this instance.
     * setCustomParams swaps in the caller's map itself, not a copy.
     */
    public Map<String, String> customParams = new HashMap<>();
    public String scene;
    public int classType;
    public boolean preferPortrait;
    public String coreEnv = "";
    public String coreVersion = TCICConstants.CORE_VERSION;

    public TCICClassConfig() {
    }

    public TCICClassConfig(Parcel in) {
        sign = in.readString();
        token = in.readString();
        classId = in.readInt();
        userId = in.readString();
        schoolId = in.readInt();
        // Fills the existing map, adding to whatever it already holds; the class loader comes from
        // String because keys and values are strings.
        in.readMap(customParams, String.class.getClassLoader());
        scene = in.readString();
        classType = in.readInt();
        // The boolean travels as an int, 1 for true and 0 for false, matching writeToParcel.
        preferPortrait = in.readInt() == 1;
        coreEnv = in.readString();
        coreVersion = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sign);
        dest.writeString(token);
        dest.writeInt(classId);
        dest.writeString(userId);
        dest.writeInt(schoolId);
        dest.writeMap(customParams);
        dest.writeString(scene);
        dest.writeInt(classType);
        dest.writeInt(preferPortrait ? 1 : 0);
        dest.writeString(coreEnv);
        dest.writeString(coreVersion);
    }

    @Override
    public int describeContents() {
        // 0 means the parcelled data holds no file descriptors.
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild single instances and arrays when
     * unmarshalling.
     */
    public static final Creator<TCICClassConfig> CREATOR = new Creator<TCICClassConfig>() {
        @Override
        public TCICClassConfig createFromParcel(Parcel in) {
            return new TCICClassConfig(in);
        }

        @Override
        public TCICClassConfig[] newArray(int size) {
            return new TCICClassConfig[size];
        }
    };

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public void setCustomParams(Map<String, String> customParams) {
        this.customParams = customParams;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public int getClassType() {
        return classType;
    }

    public void setClassType(int classType) {
        this.classType = classType;
    }

    public boolean isPreferPortrait() {
        return preferPortrait;
    }

    public String getCoreEnv() {
        return coreEnv;
    }

    public String getCoreVersion() {
        return coreVersion;
    }

    @Override
    public String toString() {
        // Sign and token are left out of this string.
        return "TCICClassConfig{schoolId=" + schoolId + ", classId=" + classId + ", userId=" + userId + ", scene=" + scene
                + ", classType=" + classType + ", preferPortrait=" + preferPortrait + ", env=" + coreEnv + ", version="
                + coreVersion + ", customParams=" + customParams + "}";
    }
}
