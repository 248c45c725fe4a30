/*
 * Holds one parsed banner as public fields and lets it travel between Android components as a
 * Parcelable. BannerConfigLoader fills instances through the no-argument constructor.
 * writeToParcel and the private Parcel constructor write and read the fields in one shared order,
 * so any field added or moved must change both in step.
 */
package com.cyratro.sdk.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyratro.sdk.util.IntentLauncher;

import java.util.ArrayList;
import java.util.List;

public class BannerData implements Parcelable {

    /**
     * Both enums cross a parcel by constant name and come back through valueOf, so renaming a
     * constant stops data written under the old name from being read back.
     */
    public BannerTypes.BannerType bannerType = null;
    public IntentLauncher.OpenType openType = null;
    public int id;
    public String status;
	public int campaignId;
	public String guid;
    public int imageWidth;
    public int imageHeight;
    public String title;
    public String url;
    public String image;
	public String html;
	public boolean openUrlsFromHtml = false;
	/**
	 * The lists start empty so the loader can append directly, and readList also appends into
	 * these instances while unparcelling.
	 */
	public List<String> externalUrls = new ArrayList<String>();
	public int contentWidth;
	public int contentHeight;
	public String description;
	public String buttonOkText;
	public String buttonCancelText;
	public String bundle;
	public String sdk;
	public List<String> trackingPixelUrls = new ArrayList<String>();
	public List<String> clickUrls = new ArrayList<String>();
	public int decoratorId;
	public String vast;
	
	/**
	 * Reads in exactly the order writeToParcel writes, which puts sdk before bundle although the
	 * fields are declared the other way round.
	 */
	private BannerData(Parcel in) {
		bannerType = BannerTypes.BannerType.valueOf(in.readString());
        openType = IntentLauncher.OpenType.valueOf(in.readString());
        this.id = in.readInt();
        this.status = in.readString();
        this.campaignId = in.readInt();
        this.guid = in.readString();
        this.imageWidth = in.readInt();
        this.imageHeight = in.readInt();
        this.title = in.readString();
        this.url = in.readString();
        this.image = in.readString();
		this.html = in.readString();
		// The boolean travels as one byte, 1 for true and 0 for false.
		this.openUrlsFromHtml = in.readByte() != 0;
		in.readList(this.externalUrls, List.class.getClassLoader());
        this.contentWidth = in.readInt();
        this.contentHeight = in.readInt();
		this.description = in.readString();
		this.buttonOkText = in.readString();
		this.buttonCancelText = in.readString();
		this.sdk = in.readString();
		this.bundle = in.readString();
		in.readList(this.trackingPixelUrls, List.class.getClassLoader());
		in.readList(this.clickUrls, List.class.getClassLoader());
		this.decoratorId = in.readInt();
		this.vast = in.readString();
	}

	public BannerData(){
		;
	}

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bannerType.name());
        dest.writeString(openType.name());
        dest.writeInt(this.id);
        dest.writeString(this.status);
        dest.writeInt(this.campaignId);
        dest.writeString(this.guid);
        dest.writeInt(this.imageWidth);
        dest.writeInt(this.imageHeight);
        dest.writeString(this.title);
        dest.writeString(this.url);
        dest.writeString(this.image);
		dest.writeString(this.html);
		dest.writeByte((byte) (this.openUrlsFromHtml ? 1 : 0));
		dest.writeList(this.externalUrls);
		dest.writeInt(this.contentWidth);
        dest.writeInt(this.contentHeight);
		dest.writeString(this.description);
		dest.writeString(this.buttonOkText);
		dest.writeString(this.buttonCancelText);
		dest.writeString(this.sdk);
		dest.writeString(this.bundle);
		dest.writeList(this.trackingPixelUrls);
		dest.writeList(this.clickUrls);
		dest.writeInt(this.decoratorId);
		dest.writeString(this.vast);
	}

    /**
     * Android looks up this static CREATOR field to rebuild BannerData objects and arrays from a
     * parcel.
     */
    public static final Parcelable.Creator<BannerData> CREATOR = new Creator<BannerData>() {
        public BannerData createFromParcel(Parcel in) {
            return new BannerData(in);
        }

        public BannerData[] newArray(int size) {
            return new BannerData[size];
        }
    };
}
