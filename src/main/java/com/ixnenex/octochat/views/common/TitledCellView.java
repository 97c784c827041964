/*
 * Turns a LabeledButton into a single-row cell. It drops the button's own children and hosts one
 * TwoLineCell with its second text removed and a small icon enabled. Font, title, image, image
 * size and separator calls are forwarded to that cell, and setData fills title and image from
 * "name" and "image" keys when present.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.core.components.LabeledButton;

import org.json.JSONObject;

public class TitledCellView extends LabeledButton {
    JSONObject lastData;
    protected TwoLineCell cell;
    public TitledCellView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // Clears the children added by LabeledButton's setup, leaving the cell as the only child,
        // which is why setLabelFont targets the cell's first text.
        this.removeAllViews();

        cell = new TwoLineCell(context);
        cell.removeSecondText();
        cell.enableSmallIcon();
        addView(cell);
    }

    @Override
    public void setLabelFont(int style, int size, int color) {
        cell.applyFont(cell.getFirstText(),style,size,color);
    }

    public TextView getFirstLabel(){
        return cell.getFirstText();
    }

    public void setCellHeight(int height){
        // height is taken as pixels, as layout params expect; the cell keeps full width.
        FrameLayout.LayoutParams params =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,height);
        cell.setLayoutParams(params);
    }

    @Override
    public void setData(JSONObject object) {
        super.setData(object);
        if (object == null){
            return;
        }
        // A missing key leaves the current title or image in place rather than clearing it.
        if (object.has("name")){
            cell.setTitle(object.optString("name"));
        }
        if (object.has("image")){
            cell.setImage(object.optInt("image"));
        }

        // lastData keeps the last non-null object; a null call returns early and leaves it unchanged.
        lastData = object;
    }

    public void setSeparatorLayoutParamMargin(int margin){
        cell.setSeparatorLayoutParam(margin);
    }


    public void setImage(int resId) {
        cell.setImage(resId);
    }

    public void setImageSize(int size){
        cell.setImageSize(size);
    }

    /**
     * A null title is ignored and the current one stays.
     */
    public void setTitle(String title) {
        if (title != null){
            cell.setTitle(title);
        }
    }
}
