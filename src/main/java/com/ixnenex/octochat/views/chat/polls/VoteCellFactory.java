/*
 * Maps each poll cell type to the cell class to build and to the size and spacing used for it, and
 * gives each cell class its margin. All dimensions are given in dp and turned into pixels through
 * CommonUtils.
 */
package com.ixnenex.octochat.views.chat.polls;

import android.util.Size;

import app.util.CommonUtils;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.views.chat.polls.cells.PollCell;
import com.ixnenex.octochat.views.chat.polls.cells.PollImageCell;
import com.ixnenex.octochat.views.chat.polls.cells.PollOptionCell;
import com.ixnenex.octochat.views.chat.polls.cells.PollResultCell;
import com.ixnenex.octochat.views.ewallet.remittance.EnumeratedValuesView;

public class VoteCellFactory {
    public enum CellType { VOTE_PICKER_CELL, VOTE_PICKER_IMAGE_CELL, VOTE_CHAT_CELL, VOTE_CHAT_IMAGE_CELL, VOTE_RESULT_CELL, VOTE_RESULT_IMAGE_CELL }

    /**
     * A null cell, an EnumeratedValuesView.ItemCell or a PollOptionCell gets no margin; a
     * PollImageCell and any other cell get 15dp.
     */
    public static int getCellMargin(PollCell cell) {
        if (cell == null) {
            return 0;
        }
        if (cell instanceof EnumeratedValuesView.ItemCell) {
            return 0;
        }
        else if (cell instanceof PollImageCell){
            return CommonUtils.dpIntToPx(15);
        } else if (cell instanceof PollOptionCell){
            return 0;
        }

        return CommonUtils.dpIntToPx(15);
    }

    /**
     * At density 1 a picker image cell is 156 by 208 + 40 + 15 = 263px. Chat cells span the
     * display width less 30px and are 40px high, and every other type is 15px taller, giving 55px.
     */
    public static Size getCellSize(CellType cellType) {
        int cellHeight = CommonUtils.dpIntToPx(40);
        int imageHeight = CommonUtils.dpIntToPx(208);
        int imageWidth = CommonUtils.dpIntToPx(156);
        int innerMargin = CommonUtils.dpIntToPx(15);

        if (isPickerImageCell(cellType)){
            return new Size(imageWidth, imageHeight + cellHeight + innerMargin);
        }
        else if(cellType == CellType.VOTE_CHAT_CELL || cellType == CellType.VOTE_CHAT_IMAGE_CELL){
            return new Size(CommonUtils.getDisplayMetrics().widthPixels - (innerMargin *2), cellHeight);
        }

        return new Size(CommonUtils.getDisplayMetrics().widthPixels - (innerMargin *2), cellHeight + innerMargin);
    }

    /**
     * A null type gives a plain PollCell; both chat types share PollOptionCell and both result
     * types share PollResultCell. Every cell is built on the application context rather than an
     * activity context.
     */
    public static PollCell createCell(CellType cellType) {
        if (cellType == null) {
            return new PollCell(App.instance);
        }

        PollCell cell ;

        switch (cellType) {
            case VOTE_PICKER_CELL:
                cell = new PollCell(App.instance);
                break;
            case VOTE_CHAT_CELL:
            case VOTE_CHAT_IMAGE_CELL:
                cell = new PollOptionCell(App.instance);
                break;
            case VOTE_PICKER_IMAGE_CELL:
                cell = new PollImageCell(App.instance);
                break;
            case VOTE_RESULT_CELL:
            case VOTE_RESULT_IMAGE_CELL:
                cell = new PollResultCell(App.instance);
                break;
            default:
                cell = new PollCell(App.instance);
                cell = null;
                break;
        }

        return cell;
    }

    /**
     * Any non-null type gets the same 15dp spacing; only null gets 0.
     */
    public static int getCellSpacing(CellType cellType) {
        if (cellType == null) {
            return 0;
        }

        return CommonUtils.dpIntToPx(15);
    }


    public static boolean isPickerImageCell(CellType cellType) {
        return cellType == CellType.VOTE_PICKER_IMAGE_CELL;
    }
}
