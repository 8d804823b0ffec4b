/*
 * Describes one glasses product and lets it travel through an Android Parcel. writeToParcel writes
 * every field in a fixed order, and the CREATOR rebuilds an object through the Parcel constructor.
 * That constructor hands off to readFromParcel, which reads the same fields back in the same
 * order. The parcel holds no field names, only positions, so the two methods must always be
 * changed together. The activity list crosses as a Parcelable array, and pics as a count followed,
 * when nonzero, by the array.
 */
package com.prilario.app.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Glasses implements Parcelable{
    private int id;//商品编号
    private String model;//型号
    private String material;//材质，如树脂、tr90等
    private String category;//类别，太阳镜、泳镜等
    private String crowd;//适用人群
    private String color;//颜色
    private float price;//价格
    private float originalPrice;//原价格
    private String picURL;//缩略图
    private String name;//名称
    private int sales;//销售量
    private int tryNum;//试戴人数
    private String descHtml;//详情页面的描述
    private String tryPic;//试戴图片
    /**
     * Can be null: after reading it stays null whenever the written count was 0, which includes an
     * empty array.
     */
    private String[] pics;//商品的详细图片
    private String  shipAddress;//发货产地
    /**
     * After a parcel round trip this is never null, since readFromParcel always builds a new list,
     * possibly empty.
     */
    private List<Activitys> activity;//商品参加的活动

    /**
     * Android looks up this static field to rebuild Glasses objects; newArray returns an array of
     * nulls for the caller to fill.
     */
    public static final Creator<Glasses> CREATOR = new Creator<Glasses>() {

        @Override
        public Glasses createFromParcel(Parcel source) {
            return new Glasses(source);
        }

        @Override
        public Glasses[] newArray(int size) {
            return new Glasses[size];
        }
    };

    public Glasses() {
    }


    /**
     * The parcel must be positioned at the start of data written by writeToParcel, or every field
     * is read from the wrong place.
     */
    public Glasses(Parcel in){
        readFromParcel(in);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCrowd() {
        return crowd;
    }

    public void setCrowd(String crowd) {
        this.crowd = crowd;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(float originalPrice) {
        this.originalPrice = originalPrice;
    }

    public String getPicURL() {
        return picURL;
    }

    public void setPicURL(String picURL) {
        this.picURL = picURL;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSales() {
        return sales;
    }

    public void setSales(int sales) {
        this.sales = sales;
    }

    public int getTryNum() {
        return tryNum;
    }

    public void setTryNum(int tryNum) {
        this.tryNum = tryNum;
    }

    public String getDescHtml() {
        return descHtml;
    }

    public void setDescHtml(String descHtml) {
        this.descHtml = descHtml;
    }

    /**
     * Returns the stored list itself, so changes made through it change this object.
     */
    public List<Activitys> getActivity() {
        return activity;
    }

    public void setActivity(List<Activitys> activity) {
        this.activity = activity;
    }

    public String getTryPic() {
        return tryPic;
    }

    public void setTryPic(String tryPic) {
        this.tryPic = tryPic;
    }

    public String[] getPics() {
        return pics;
    }

    public void setPics(String[] pics) {
        this.pics = pics;
    }

    public String getShipAddress() {
        return shipAddress;
    }

    public void setShipAddress(String shipAddress) {
        this.shipAddress = shipAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The write order here must match readFromParcel line for line. Inserting a field on one
        // side shifts every later read, and swapping the two price writes would swap the values
        // read back.
        dest.writeInt(id);
        dest.writeString(model);
        dest.writeString(material);
        dest.writeString(category);
        dest.writeString(crowd);
        dest.writeString(color);
        dest.writeFloat(price);
        dest.writeFloat(originalPrice);
        dest.writeString(picURL);
        dest.writeString(name);
        dest.writeInt(sales);
        dest.writeInt(tryNum);
        dest.writeString(descHtml);
        dest.writeString(tryPic);

        // The list is copied into a Parcelable array because writeParcelableArray takes an array,
        // not a List; a list never set writes an empty array.
        Parcelable[] value = new Parcelable[activity == null ? 0 : activity.size()];

        for (int i=0;i< value.length;i++) {
            value[i] =  activity.get(i);
        }
        // Each element is written together with its class so readParcelableArray can recreate it.
        // For that reason Activitys must be Parcelable to be stored in value.
        dest.writeParcelableArray(value, flags);
        // The count goes first so the reader knows whether an array follows. Three pictures write
        // 3 and then the array, while null writes 0 alone.
        if (pics == null) {
            dest.writeInt(0);
        }else{
            dest.writeInt(pics.length);
        }
        // No array data is written when pics is null or empty, matching the reader, which skips
        // reading when the count is 0.
        if (pics != null && pics.length > 0)  dest.writeStringArray(pics);
        dest.writeString(shipAddress);
    }


    private void readFromParcel(Parcel source){
        id = source.readInt();
        model = source.readString();
        material = source.readString();
        category = source.readString();
        crowd = source.readString();
        color = source.readString();
        price = source.readFloat();
        originalPrice = source.readFloat();
        picURL = source.readString();
        name = source.readString();
        sales = source.readInt();
        tryNum = source.readInt();
        descHtml = source.readString();
        tryPic = source.readString();
        // The class loader of Activitys lets the parcel locate the element class when it rebuilds
        // each entry.
        Parcelable[] activitys = source.readParcelableArray(Activitys.class.getClassLoader());
        activity = new ArrayList<Activitys>();
        // Copies the array into a fresh list, so a list that was null when written comes back
        // empty rather than null.
        for(int i=0;i<activitys.length;i++)
        activity.add((Activitys)activitys[i]);
        int picsLen = source.readInt();
        // The array is sized to the written count before readStringArray fills it. With a count of
        // 0 nothing is read, and pics keeps its prior value.
        if(picsLen > 0) {
            pics = new String[picsLen];
            source.readStringArray(pics);
        }
        shipAddress = source.readString();

    }
}
