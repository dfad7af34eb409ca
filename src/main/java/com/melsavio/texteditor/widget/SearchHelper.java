/*
 * Finds every occurrence of a word across the editor's file blocks, highlights the matches, and
 * lets the user step through them or replace them. A search runs in an AsyncTask over all blocks.
 * It reads the text of shown blocks from the editor and the text of the others from their files,
 * and its per-block records become mSearchResult on the main thread. highLight turns each record's
 * block-relative offsets into a span on the editable, so later steps read match positions from
 * those spans. mCursoredBlockIndex and mCursorPos pick the focused record, and stepping wraps
 * around at either end. A single replacement and a whole-text replacement each offer an undo
 * through UndoHandler from a Snackbar.
 */
package com.melsavio.texteditor.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.SparseArray;
import android.view.View;

import com.melsavio.texteditor.R;
import com.melsavio.texteditor.helper.Search;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SearchHelper {
    private static final String TAG = "Search";
    private static final boolean DEBUG = false;
    /**
     * Static and set from the application context by the constructor; Record reads it when it
     * creates its span, so a SearchHelper must exist before any Record is made.
     */
    private static Context mContext;
    private SearchCallBack mSearchCallBack;
    /**
     * Keyed by block index (fb.mIndex). Loops throughout read keys 0 to size()-1, so they treat
     * these keys as running from zero without gaps.
     */
    private SparseArray<BlockSearchRecords> mSearchResult;
    private SearchTask mSearchTask = null;
    /**
     * One shared span marks the focused match, so at most one match is focused at a time; each
     * move detaches it before attaching it again.
     */
    private BackgroundColorSpan mHightLightFocused = null;
    private String mSearchWord;
    private MelsaVioEditText mEdit;
    /**
     * True from the start of a search until quitSearch or a finished replace-all; highLight does
     * nothing while it is false.
     */
    private boolean mIsInSearchReplaceMode = false;
    private UndoHandler mHandler;
    private int mCursorPos = -1; //cursored record index in BlockSearchRecords with mCursoredBlockIndex
    private int mCursoredBlockIndex = -1; //index of the block holding the cursored record

    /**
     * Must run before any search, because Record spans take their colour from the static mContext
     * that is set here.
     */
    public SearchHelper(Context c, MelsaVioEditText edit, UndoHandler handler) {
        mSearchResult = new SparseArray<BlockSearchRecords>();
        mContext = c.getApplicationContext();
        mHightLightFocused = new BackgroundColorSpan(mContext.getResources().getColor(R.color.text_bg_hl_f));
        mEdit = edit;
        mHandler = handler;
    }

    public boolean isInSearchReplaceMode() {
        return mIsInSearchReplaceMode;
    }

    /**
     * When the word is the same non-empty word and results already exist, this steps to the next
     * match instead of searching again; any other word clears the old state and starts a new
     * background search.
     */
    public void search(String searchWord, SearchCallBack callback) {
        mIsInSearchReplaceMode = true;
        if (!TextUtils.isEmpty(searchWord) && searchWord.equals(mSearchWord) && mSearchResult.size() > 0) {
            gotoNext(searchWord, callback);
        } else {
            quitSearch();
            // quitSearch resets the flag, so it is set again here before the new search starts.
            mIsInSearchReplaceMode = true;
            mSearchWord = searchWord;
            mSearchCallBack = callback;
            doRealSearch();
        }
    }

    /**
     * An empty word does nothing, and the callback is not called. With fresh results for this
     * word, the focus moves forward and gotoNextFinished is called; otherwise a new search is
     * started and its onSearchFinished is called later.
     */
    public void gotoNext(String searchWord, SearchCallBack callback) {
        if (!TextUtils.isEmpty(searchWord)) {
            mSearchCallBack = callback;
            if (!(mSearchResult.size() > 0 && searchWord.equals(mSearchWord))) {
                search(searchWord, callback);
            } else {
                if (getSearchResSize(searchWord) > 0) {
                    gotoNext(true);
                }
                if (callback != null) {
                    callback.gotoNextFinished();
                }
            }
        }
    }

    /**
     * Mirrors gotoNext but steps backward. When a new search is needed it passes a null callback
     * to search, though mSearchCallBack has already been set just above.
     */
    public void gotoPre(String searchWord, SearchCallBack callback) {
        if (!TextUtils.isEmpty(searchWord)) {
            mSearchCallBack = callback;
            if (!((mSearchResult.size() > 0 && searchWord.equals(mSearchWord)))) {
                search(searchWord, null);
            } else {
                if (getSearchResSize(searchWord) > 0) {
                    gotoNext(false);
                }
                if (callback != null) {
                    callback.gotoNextFinished();
                }
            }
        }
    }

    /**
     * Returns 0 when either word is empty, when the words differ, or when there are no results.
     * For example, blocks holding 2, 0 and 3 records give 5.
     */
    public int getSearchResSize(String searchWord) {
        int count = 0;
        if (!(TextUtils.isEmpty(searchWord) || TextUtils.isEmpty(mSearchWord))
                && mSearchWord.equals(searchWord) && mSearchResult.size() > 0) {
            for (int i = 0; i < mSearchResult.size(); i++) {
                BlockSearchRecords bsr = mSearchResult.get(i);
                count += bsr.mRecordList.size();
            }
        }
        return count;
    }

    /**
     * Returns false only for an empty word, so true does not mean that anything was replaced. A
     * word that differs from the current one is searched first, and the replacement happens when
     * that search finishes.
     */
    public boolean replaceOne(final String searchWord, final String replaceWord, ReplaceCallBack callBack) {
        boolean res = false;
        if (TextUtils.isEmpty(searchWord)) {
            res = false;
        } else {
            if (!searchWord.equals(mSearchWord)) {
                SearchCallBack callback = new SearchCallBack() {

                    @Override
                    public void onSearchFinished() {
                        if (getSearchResSize(searchWord) > 0) {
                            replace(replaceWord);
                            if (callBack != null) {
                                callBack.onReplaceOneFinished();
                            }
                        } else {
                            // No match for the word, so the search state is dropped instead of
                            // being left with an empty result.
                            SearchHelper.this.quitSearch();
                        }
                    }

                    @Override
                    public void gotoNextFinished() {

                    }
                };
                search(searchWord, callback);
            } else {
                if (getSearchResSize(searchWord) > 0) {
                    replace(replaceWord);
                    if (callBack != null) {
                        callBack.onReplaceOneFinished();
                    }
                } else {
                    quitSearch();
                }
            }
            // True even when the search is still running or found nothing.
            res = true;
        }
        return res;
    }

    /**
     * Always goes through search(). If the word equals the current one and results exist, search()
     * routes to gotoNext, which calls gotoNextFinished rather than onSearchFinished, so both
     * handlers below do the same work.
     */
    public boolean replaceAll(final String searchWord, final String replaceWord, final ReplaceCallBack callBack) {
        boolean res = false;
        if (TextUtils.isEmpty(searchWord)) {
            if (callBack != null) {
                callBack.onReplaceAllFinish();
            }
        } else {
            SearchCallBack callback = new SearchCallBack() {
                @Override
                public void onSearchFinished() {
                    // The count is taken before the replacement so that the Snackbar can report
                    // how many matches were replaced.
                    int num = getSearchResSize(searchWord);
                    if (num > 0) {
                        // The static replaceAll returns false when searchWord equals replaceWord.
                        // In that case only its callback runs, and the results and the mode stay
                        // as they are.
                        boolean res = replaceAll(mEdit, searchWord, replaceWord, mHandler, callBack);
                        if (res) {
                            mSearchResult.clear();
                            mIsInSearchReplaceMode = false;
                            // Records the whole replacement with the undo handler, so the
                            // Snackbar's cancel action can revert it through doUnDo.
                            mHandler.putReplaceAllChange(searchWord, replaceWord);
                            Snackbar s = Snackbar.make(mEdit, SearchHelper.mContext.getResources().getString(R.string.replace_all_res, num), Snackbar.LENGTH_SHORT);
                            s.setAction(R.string.snacabar_action_cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mHandler.doUnDo();
                                }
                            });
                            s.show();
                            quitSearch();
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onReplaceAllFinish();
                        }
                        quitSearch();
                    }
                }

                @Override
                public void gotoNextFinished() {
                    int num = getSearchResSize(searchWord);
                    if (num > 0) {
                        boolean res = replaceAll(mEdit, searchWord, replaceWord, mHandler, callBack);
                        if (res) {
                            mSearchResult.clear();
                            mIsInSearchReplaceMode = false;
                            mHandler.putReplaceAllChange(searchWord, replaceWord);
                            Snackbar s = Snackbar.make(mEdit, SearchHelper.mContext.getResources().getString(R.string.replace_all_res, num), Snackbar.LENGTH_SHORT);
                            s.setAction(R.string.snacabar_action_cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mHandler.doUnDo();
                                }
                            });
                            s.show();
                            quitSearch();
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onReplaceAllFinish();
                        }
                        quitSearch();
                    }
                }
            };
            search(searchWord, callback);
            res = true;
        }
        return res;
    }

    /**
     * Replaces the focused record, first choosing one from the text cursor if none is focused.
     * After a record is removed, mCursorPos stays the same and so points at the next record. For
     * example, with records [a,b,c] and cursor 1, replacing b leaves [a,c] with cursor 1 on c.
     */
    private void replace(String replaceWord) {
        if (mCursoredBlockIndex < 0 || mCursorPos < 0) {
            initCursorPos();
        }
        if (mCursoredBlockIndex >= 0 && mCursorPos >= 0) {
            int blockIndex = mCursoredBlockIndex, focusdPos = mCursorPos;
            boolean find = false;
            if (blockIndex < 0) {
                blockIndex = 0;
            }
            BlockSearchRecords focusedBsr = mSearchResult.get(blockIndex);
            if (focusedBsr == null) return;
            // The cursor can fall past the block's end after its last record was replaced. For
            // example, with [a,b], cursor 2 and size 2, focus moves to the first record of the
            // next non-empty block.
            if (!(focusedBsr.mRecordList.size() > 0 && focusdPos < focusedBsr.mRecordList.size())) {
                if (blockIndex < mSearchResult.size() - 1) {
                    int i;
                    for (i = blockIndex + 1; i < mSearchResult.size(); i++) {
                        BlockSearchRecords bsr = mSearchResult.get(i);
                        if (bsr.mRecordList.size() > 0) {
                            find = true;
                            focusdPos = 0;
                            blockIndex = i;
                            break;
                        }
                    }
                }
                if (!find) {
                    int i;
                    // Nothing was found after the block, so the scan wraps from key 0 up to and
                    // including the current block.
                    for (i = 0; i <= blockIndex; i++) {
                        BlockSearchRecords bsr = mSearchResult.get(i);
                        if (bsr.mRecordList.size() > 0) {
                            find = true;
                            focusdPos = 0;
                            blockIndex = i;
                            break;
                        }
                    }
                }
                if (find) {
                    mCursoredBlockIndex = blockIndex;
                    mCursorPos = focusdPos;
                    hightLightFocused(true, replaceWord);
                }
            } else {
                mCursoredBlockIndex = blockIndex;
                mCursorPos = focusdPos;
                hightLightFocused(true, replaceWord);
            }
        }
        // Shown whenever a bucket was found, even if no record could be focused, and its cancel
        // action undoes the last change.
        Snackbar s = Snackbar.make(mEdit, R.string.replace_one_res, Snackbar.LENGTH_SHORT);
        s.setAction(R.string.snacabar_action_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unDoReplaceOne();
            }
        });
        s.show();
    }

    /**
     * Calls the callback exactly once in every branch and returns true only when the blocks were
     * actually rewritten. It works on every block in edit.getList(), not only on the shown ones.
     */
    public static boolean replaceAll(MelsaVioEditText edit, String searchWord, String replaceWord, UndoHandler handler,
                                     ReplaceCallBack callBack) {
        boolean res = false;
        if (TextUtils.isEmpty(searchWord)) {
            if (callBack != null) {
                callBack.onReplaceAllFinish();
            }
        } else if (!searchWord.equals(replaceWord)) {
            List<FileBlock> list = edit.getList();
            for (FileBlock b : list) {
                b.replaceAll(edit.getEditableText(), searchWord, replaceWord, handler);
            }
            if (callBack != null) {
                callBack.onReplaceAllFinish();
            }
            res = true;
        } else {
            if (callBack != null) {
                callBack.onReplaceAllFinish();
            }
        }
        return res;
    }

    /**
     * Cancels any running task and sets mSearchTask to null before onCancelled runs, so that
     * task's onCancelled sees a different mSearchTask and skips its own clearing.
     */
    public void quitSearch() {
        mIsInSearchReplaceMode = false;
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
        clearSearchRes();
    }


    private void unDoReplaceOne() {
        mHandler.doUnDo();
    }

    /**
     * Detaches the record spans of shown blocks only, since unshown blocks have no spans in the
     * editable. The focus span is also left in place when no block is shown.
     */
    private void removeSearchSpan() {
        Editable e = mEdit.getEditableText();
        List<FileBlock> shownList = mEdit.getShownList();
        if (shownList.size() > 0) {
            for (FileBlock b : shownList) {
                if (b != null) {
                    int index = b.mIndex;
                    final BlockSearchRecords bsr = mSearchResult.get(index);
                    if (bsr != null && index == bsr.mBlockIndex && bsr.mRecordList.size() > 0) {
                        for (Record r : bsr.mRecordList) {
                            e.removeSpan(r.span);
                        }
                    }
                }
            }
            e.removeSpan(mHightLightFocused);
        }

    }

    //clear all search record
    private void clearSearchRes() {
        // Spans must be removed before the results are cleared, because removeSearchSpan finds the
        // spans through mSearchResult.
        removeSearchSpan();
        mSearchWord = "";
        mSearchResult.clear();
        mCursorPos = -1;
        mCursoredBlockIndex = -1;
    }

    /**
     * An empty word completes at once through the callback, with no task. Otherwise any earlier
     * task is cancelled before the new one is stored, so only the newest task counts as current.
     */
    private void doRealSearch() {
        if (TextUtils.isEmpty(mSearchWord)) {
            if (mSearchCallBack != null) {
                mSearchCallBack.onSearchFinished();
            }
        } else {
            if (mSearchTask != null) {
                mSearchTask.cancel(true);
                mSearchTask = null;
            }
            mSearchTask = new SearchTask();
            mSearchTask.execute();
        }
    }

    //search a block's text and add result to the task's result
    private void searchBlock(FileBlock fb, Pattern pattern, String text,
            SparseArray<BlockSearchRecords> result) {
        // Every block gets an entry, even one with null or empty text, so each searched block
        // index appears as a key.
        BlockSearchRecords bsr = new BlockSearchRecords();
        bsr.mBlockIndex = fb.mIndex;
        if (!TextUtils.isEmpty(text)) {
            try {
                Matcher m = pattern.matcher(text);
                // Matcher.find resumes after the previous match, so matches never overlap. For
                // example, "aa" in "aaa" gives one record, with start 0 and end 2.
                while (m.find()) {
                    Record record = new Record();
                    record.mBlockIndex = fb.mIndex;
                    // Offsets are relative to this block's text, not to the whole editable.
                    record.start = m.start();
                    record.end = m.end();
                    bsr.mRecordList.add(record);
                }
            } catch (PatternSyntaxException e) {
            }
        }
        result.put(fb.mIndex, bsr);
    }

    public void removeHighLight(FileBlock fb) {
    }

    /**
     * Attaches each record span of the shown blocks at its absolute position. It runs after
     * results arrive and must run before any lookup of span positions.
     */
    public void highLight() {
        if (mSearchResult.size() > 0 && isInSearchReplaceMode()) {
            ArrayList<FileBlock> list = mEdit.getShownList();
            for (FileBlock fb : list) {
                int index = fb.mIndex;
                BlockSearchRecords bsr = mSearchResult.get(index);
                if (bsr != null && bsr.mRecordList.size() > 0) {
                    for (Record r : bsr.mRecordList) {
                        // For example, a block starting at 100 with a record spanning 5 to 8 gets
                        // its span placed at 105 to 108.
                        int start = r.start + fb.start;
                        int end = r.end + fb.start;
                        mEdit.getEditableText().removeSpan(r.span);
                        mEdit.getEditableText().setSpan(r.span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
    }

    /**
     * Chooses the first focus only when none is set. It starts at the shown block that holds the
     * selection start, then tries later blocks, then wraps from key 0. For example, with the
     * cursor in block 3 and matches only in block 1, focus becomes (1,0).
     */
    private void initCursorPos() {
        if (mCursoredBlockIndex < 0) {
            int cursor = mEdit.getSelectionStart();
            ArrayList<FileBlock> list = mEdit.getShownList();
            FileBlock focusedFb = null;
            for (FileBlock fb : list) {
                // The end is exclusive, so a cursor exactly at fb.end belongs to the following
                // block.
                if (cursor >= fb.start && cursor < fb.end) {
                    //find
                    focusedFb = fb;
                    break;
                }
            }
            if (focusedFb == null) {
                // Falls back to the first shown block, so at least one block must be shown here.
                focusedFb = list.get(0);
            }
            BlockSearchRecords focusedBsr = mSearchResult.get(focusedFb.mIndex);
            boolean find = false;
            // If the block at the cursor has no results entry, no focus is chosen at all.
            if (focusedBsr != null) {
                if (focusedBsr.mRecordList.size() > 0) {
                    mCursoredBlockIndex = focusedBsr.mBlockIndex;
                    mCursorPos = 0;
                    find = true;
                }
                if (!find && focusedFb.mIndex < mSearchResult.size() - 1) {
                    for (int i = focusedFb.mIndex + 1; i < mSearchResult.size(); i++) {
                        BlockSearchRecords foc = mSearchResult.get(i);
                        if (foc.mRecordList.size() > 0) {
                            find = true;
                            mCursorPos = 0;
                            mCursoredBlockIndex = foc.mBlockIndex;
                            break;
                        }
                    }
                }
                if (!find && focusedFb.mIndex >= 0) {
                    for (int i = 0; i <= focusedFb.mIndex; i++) {
                        BlockSearchRecords foc = mSearchResult.get(i);
                        if (foc != null && foc.mRecordList != null && foc.mRecordList.size() > 0) {
                            find = true;
                            mCursorPos = 0;
                            mCursoredBlockIndex = foc.mBlockIndex;
                            break;
                        }
                    }
                }
                if (find) {
                    hightLightFocused(false, "");
                }
            }
        }
    }

    /**
     * With replace false, this moves the focus span onto the cursored record; with replace true,
     * it replaces that record's text. It does nothing when the record's span is not attached,
     * because getSpanStart then returns -1.
     */
    private void hightLightFocused(boolean replace, String replaceWord) {
        if (mCursoredBlockIndex >= 0 && mCursoredBlockIndex < mSearchResult.size() && mCursorPos >= 0) {
            BlockSearchRecords focusedBsr = mSearchResult.get(mCursoredBlockIndex);
            if (focusedBsr != null && mCursorPos < focusedBsr.mRecordList.size()) {
                Record record = focusedBsr.mRecordList.get(mCursorPos);
                FileBlock b = mEdit.getList().get(mCursoredBlockIndex);
                mEdit.getEditableText().removeSpan(mHightLightFocused);
                // Loads the target block into the editor first when it is not shown.
                if (!mEdit.isShown(mCursoredBlockIndex)) {
                    mEdit.loadBlock(b, true);
                }
                Editable e = mEdit.getEditableText();
                // Positions come from the span, not from record.start and record.end, because the
                // Editable shifts spans as text is edited before them.
                int spanStart = e.getSpanStart(record.span);
                int spanEnd = e.getSpanEnd(record.span);
                if (spanStart >= 0 && spanEnd > spanStart) {
                    if (replace) {
                        // Called before the edit itself is made.
                        mHandler.doingReplace();
                        e.replace(spanStart, spanEnd, replaceWord);
                        e.removeSpan(record.span);
                        // Dropping the record is what lets replace() move on to the next match,
                        // and it can end the whole search.
                        removeRecord(record);
                    } else {
                        e.setSpan(mHightLightFocused, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // In both modes the text cursor moves to where the match starts.
                    mEdit.setSelection(spanStart);
                }
            }
        }
    }

    /**
     * Removes the record from its block, then counts the records left across all blocks. When none
     * are left, quitSearch ends search mode.
     */
    private void removeRecord(Record record) {
        int blockIndex = record.mBlockIndex;
        BlockSearchRecords bsr = mSearchResult.get(blockIndex);
        if (bsr != null && (bsr.mRecordList.contains(record))) {
            bsr.mRecordList.remove(record);
        }
        int count = 0;
        for (int i = 0; i < mSearchResult.size(); i++) {
            BlockSearchRecords bs = mSearchResult.get(i);
            count += bs.mRecordList.size();
        }
        if (count <= 0) {
            quitSearch();
        }
    }

    /**
     * Does nothing until a focus exists, which initCursorPos sets after a search.
     */
    private void gotoNext(boolean down) {
        if (mCursoredBlockIndex >= 0) {
            if (mCursorPos < 0) {
                mCursorPos = 0;
            }
            if (down) {
                findNexBlock();
            } else {
                findPreBlock();
            }
        }
    }

    /**
     * Moves focus to the next record. Past a block's end it goes to the first record of the next
     * non-empty block, and past the last block it wraps.
     */
    private void findNexBlock() {
        int blockIndex = mCursoredBlockIndex;
        int focusdPos = mCursorPos + 1;
        boolean find = false;
        if (blockIndex < 0) {
            blockIndex = 0;
        }
        BlockSearchRecords focusedBsr = mSearchResult.get(blockIndex);
        if (focusedBsr != null) {
            // The next position is outside this block, so the search moves on to the following
            // blocks.
            if (!(focusedBsr.mRecordList.size() > 0 && focusdPos < focusedBsr.mRecordList.size())) {
                if (blockIndex < mSearchResult.size() - 1) {
                    int i;
                    for (i = blockIndex + 1; i < mSearchResult.size(); i++) {
                        BlockSearchRecords bsr = mSearchResult.get(i);
                        if (bsr.mRecordList.size() > 0) {
                            find = true;
                            focusdPos = 0;
                            blockIndex = i;
                            break;
                        }
                    }
                }
                if (!find) {
                    int i;
                    // The wrap includes the current block. For example, with matches only in block
                    // 2 (3 records), focus at (2,2) moves to (2,0).
                    for (i = 0; i <= blockIndex; i++) {
                        BlockSearchRecords bsr = mSearchResult.get(i);
                        if (bsr.mRecordList.size() > 0) {
                            find = true;
                            focusdPos = 0;
                            blockIndex = i;
                            break;
                        }
                    }
                }
                if (find) {
                    mCursoredBlockIndex = blockIndex;
                    mCursorPos = focusdPos;
                    hightLightFocused(false, "");
                }
            } else {
                mCursoredBlockIndex = blockIndex;
                mCursorPos = focusdPos;
                hightLightFocused(false, "");
            }
        }

    }

    /**
     * Moves focus to the previous record. Before a block's first record it goes to the last record
     * of the previous non-empty block, and it wraps to the highest key.
     */
    private void findPreBlock() {
        int blockIndex = mCursoredBlockIndex;
        int focusdPos = mCursorPos - 1;
        boolean find = false;
        if (blockIndex < 0) {
            blockIndex = 0;
        }
        BlockSearchRecords focusedBsr = mSearchResult.get(blockIndex);
        if (focusedBsr != null) {
            // A position below zero means focus must leave this block.
            if (!(focusedBsr.mRecordList.size() > 0 && focusdPos >= 0)) {
                if (blockIndex > 0) {
                    int i;
                    for (i = blockIndex - 1; i >= 0; i--) {
                        BlockSearchRecords bsr = mSearchResult.get(i);
                        if (bsr.mRecordList.size() > 0) {
                            focusdPos = bsr.mRecordList.size() - 1;
                            blockIndex = i;
                            find = true;
                            break;
                        }
                    }
                }
                if (!find) {
                    int i;
                    // For example, with focus at (0,0) and block 4 as the last non-empty block
                    // holding 2 records, focus moves to (4,1).
                    for (i = mSearchResult.size() - 1; i >= 0; i--) {
                        BlockSearchRecords bsr = mSearchResult.get(i);
                        if (bsr.mRecordList.size() > 0) {
                            focusdPos = bsr.mRecordList.size() - 1;
                            blockIndex = i;
                            find = true;
                            break;
                        }
                    }
                }
                if (find) {
                    mCursoredBlockIndex = blockIndex;
                    mCursorPos = focusdPos;
                    hightLightFocused(false, "");
                }
            } else {
                mCursoredBlockIndex = blockIndex;
                mCursorPos = focusdPos;
                hightLightFocused(false, "");
            }
        }
    }

    /**
     * One match. start and end are offsets within its block's text, and mBlockIndex lets
     * removeRecord find the block that holds it.
     */
    private static class Record {
        /**
         * Each record owns its span, so all matches can be highlighted at once and each one
         * removed on its own.
         */
        public BackgroundColorSpan span = new BackgroundColorSpan
                (mContext.getResources().getColor(R.color.text_bg_hl));
        public int start;
        public int end;
        int mBlockIndex;
    }

    /**
     * The records of one block, in the order they were found, so that position 0 is the first
     * match in the block.
     */
    private class BlockSearchRecords {
        public int mBlockIndex;
        public ArrayList<Record> mRecordList = new ArrayList<Record>();
    }

    /**
     * Searches off the main thread. A cancelled run never installs its result, because AsyncTask
     * calls onCancelled instead of onPostExecute.
     */
    private class SearchTask extends AsyncTask<Object, Object, Object> {
        // Taken on the main thread: the word, the blocks and the text of the shown ones. The
        // worker fills a result of its own, which becomes mSearchResult in onPostExecute.
        private final String mWord = mSearchWord;
        /**
         * A new list, so the worker walks its own list of blocks.
         */
        private final ArrayList<FileBlock> mBlocks = new ArrayList<FileBlock>(mEdit.getList());
        private final SparseArray<String> mShownText = new SparseArray<String>();
        private final SparseArray<BlockSearchRecords> mResult = new SparseArray<BlockSearchRecords>();

        /**
         * Reads the shown blocks' text from the editable here, on the main thread, because the
         * worker must not touch the editor.
         */
        SearchTask() {
            for (FileBlock fb : mBlocks) {
                if (fb.isShowing()) {
                    mShownText.put(fb.mIndex, fb.getShowingText(mEdit.getEditableText()));
                }
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // A cancelled run returns false; its partial result is dropped.
            if (!TextUtils.isEmpty(mWord)) {
                // Compiled once and reused for every block.
                Pattern pattern = Pattern.compile(Search.escapeMetaChar(mWord));
                for (FileBlock fb : mBlocks) {
                    // Checked before each block, so a cancel takes effect between blocks, not in
                    // the middle of one.
                    if (isCancelled()) {
                        return false;
                    }
                    String text = mShownText.get(fb.mIndex);
                    // Text read from a shown block at construction takes precedence; other blocks
                    // are read through getTextFromFile on the worker thread.
                    searchBlock(fb, pattern, text != null ? text : fb.getTextFromFile(), mResult);
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The order matters. highLight attaches the spans, and initCursorPos reads span
            // positions through hightLightFocused, so focus can only be chosen after highlighting.
            mSearchResult = mResult;
            highLight();
            initCursorPos();
            if (mSearchCallBack != null) {
                mSearchCallBack.onSearchFinished();
            }
        }


        @Override
        protected void onCancelled() {
            // A task that a newer search replaced leaves that search's word and results alone.
            if (mSearchTask == this) {
                clearSearchRes();
            }
        }
    }

    /**
     * onSearchFinished fires once the results are installed, or at once for an empty word;
     * gotoNextFinished fires after a step through existing results.
     */
    public interface SearchCallBack {
        void onSearchFinished();

        void gotoNextFinished();
    }

    /**
     * onReplaceOneFinished fires after a single replacement; onReplaceAllFinish fires once from
     * each call of the static replaceAll, or at once for an empty word.
     */
    public interface ReplaceCallBack {
        void onReplaceOneFinished();

        void onReplaceAllFinish();
    }
}
