/*
 * Pairs one Glasses product with a count and passes both through an Android Parcel, writing num
 * before glasses and reading them back in that order.
 */
package com.prilario.app.entity;

import android.os.Parcel;
import android.os.Parcelable;

//这个是购物订单中存放的购物信息
public class ProductOrder implements Parcelable{
    private Glasses glasses;
    private int num;

    public static final Creator<ProductOrder> CREATOR = new Creator<ProductOrder>() {

        @Override
        public ProductOrder[] newArray(int size) {
            return new ProductOrder[size];
        }

        @Override
        public ProductOrder createFromParcel(Parcel source) {
            return new ProductOrder(source);
        }

    };

    public ProductOrder() {
    }

    public ProductOrder(Parcel in){

        readFromParcel(in);
    }
    public Glasses getGlasses() {
        return glasses;
    }

    public void setGlasses(Glasses glasses) {
        this.glasses = glasses;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(num);
        // writeValue stores a type marker before the object, so a null glasses is allowed and
        // reads back as null.
        dest.writeValue(glasses);
    }

    private void readFromParcel(Parcel source){
        num = source.readInt();
        // The Glasses class loader lets readValue find and rebuild the nested object.
        glasses = (Glasses)source.readValue(Glasses.class.getClassLoader());

    }
}
