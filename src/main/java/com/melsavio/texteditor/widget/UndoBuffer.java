/*
 * Keeps a size-limited stack of TextChange edits for undo and turns it into and out of a JSON
 * string. push adds the combined length of a change's old and new text to mCurrentSize, and pop
 * and removeOldest take it off again, so the count matches the listed entries. toString writes one
 * JSON string per change. createFromString rebuilds a buffer through push, so the same limit
 * applies on load.
 */
package com.melsavio.texteditor.widget;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 撤销操作缓冲区
 * 
 * 新操作追加到列表末尾，pop 从末尾取出；
 * 总长度超过 MAX_SIZE 时从列表开头删除最早的操作。
 */
public class UndoBuffer {
    /**
     * Sum of oldtext plus newtext lengths, in chars, over all entries.
     */
    private int mCurrentSize = 0;
    private ArrayList<TextChange> mBuffer = new ArrayList<TextChange>();
    /**
     * 524,288 chars.
     */
    public static final int MAX_SIZE = 256 * 2 * 1024;

    public UndoBuffer() {
        mCurrentSize = 0;
    }

    /**
     * Returns the newest change, or null when the buffer is empty.
     */
    public TextChange pop() {
        int size = mBuffer.size();
        TextChange ret = null;
        if(size > 0){
            ret = mBuffer.get(size - 1);
            mBuffer.remove(size - 1);
            mCurrentSize -= ret.newtext.length() + ret.oldtext.length();
        }
        return ret;
    }

    /**
     * Removes the oldest entry, at index 0.
     */
    public boolean removeOldest() {
        boolean ret = false;
        int size = mBuffer.size();
        if(size > 0){
            TextChange t = mBuffer.get(0);
            mBuffer.remove(0);
            mCurrentSize -= t.newtext.length() + t.oldtext.length();
            ret = true;
        }
        return ret;
    }

    public void pushReplaceAll(TextChange t){
        if(t != null){
            TextChange tmp = pop();
            // Drops trailing single replacements with the same old and new text as t, so one
            // replace-all entry stands for them. Example: [A, R1, R2] with R1 and R2 replacing
            // "foo" by "bar", then a replace-all of "foo" by "bar", becomes [A, t].
            while((tmp != null) && tmp.isReplaceOne && tmp.oldtext.equals(t.oldtext) && tmp.newtext.equals(t.newtext)){
                tmp = pop();
            }
            // tmp is the first popped entry that did not match, or null once the stack ran out;
            // push ignores null, so only that entry is put back.
            push(tmp);
            push(t);
        }
    }
    
    public void push(TextChange t) {
        
        if (t != null) {
        	// Null texts become empty so the length sums and serialisation never meet null.
        	if(t.newtext == null){
        		t.newtext = "";
        	}
        	if(t.oldtext == null){
        		t.oldtext = "";
        	}
            int delteC = t.newtext.length() + t.oldtext.length();
            // A single change of 524,288 chars or more is not stored and empties the whole buffer
            // instead. Example: a 600,000-char paste leaves nothing to undo.
            if(delteC < MAX_SIZE){
                mCurrentSize += delteC;
                // 添加到列表末尾
                mBuffer.add(t);
                // 超过门限值，删除最早的元素
                while(mCurrentSize > MAX_SIZE){
                    if(!removeOldest()){
                        break;
                    }
                }
            }
            else{
                removeAll();
            }
        }
    }

    public void clean(){
        mBuffer.clear();
        mCurrentSize = 0;
    }

    public void removeAll() {
        // Same effect as clean: every entry gone and the count back to zero.
        mBuffer.removeAll(mBuffer);
        mCurrentSize = 0;
    }

    public boolean canUndo() {
        return mBuffer.size() > 0;
    }

    /*
     * 序列化
     */
    @Override
    public String toString() {
        String ret = "";
        try {
            JSONArray array = new JSONArray();
            String tmp;
            // Entries are written oldest first, so push on reload restores the same order. Any
            // exception, including a JSONException from ToString, makes the whole result an empty
            // string.
            for (TextChange t : mBuffer) {
                tmp = t.ToString();
                if (!TextUtils.isEmpty(tmp)) {
                    array.put(tmp);
                }
            }
            ret = array.toString();
        } catch (Exception e) {
        }
        return ret;
    }

    /*
     * 反序列化
     */
    public static UndoBuffer createFromString(String str) {
        UndoBuffer ret = null;
        // Any parse failure, including a missing key in one entry, returns null for the whole
        // buffer rather than a partial one.
        try {
            JSONArray array = new JSONArray(str);
            ret = new UndoBuffer();
            TextChange tc;
            String tmp;
            int len = array.length();
            for (int i = 0; i < len; i++) {
                tmp = array.getString(i);
                tc = TextChange.createFromString(tmp);
                if(tc != null ){
                    ret.push(tc);
                }
            }

        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    static class TextChange {
        int start;
        int inBlockstart;
        List<Integer> mCoverList;
        List<Integer> mCoverCountList;
        int mStartBlockIndex;
        CharSequence oldtext;
        CharSequence newtext;
        // 输入中
        boolean isComposing = false;
        // 查找替换全部
        boolean isReplaceAll = false;
        // 替换单个
        boolean isReplaceOne = false;
        // 剪切全部
        boolean isCutAll = false;

        TextChange() {
            mCoverList = new ArrayList<Integer>();
            mCoverCountList = new ArrayList<Integer>();
        }
        
        /**
         * Stores each integer as a string inside a JSON array; for example, [3, 7] becomes
         * ["3","7"].
         */
        private static String listToString(List<Integer> list) {
            JSONArray array = new JSONArray();
            String value;
            for (Integer i : list) {
                value = String.valueOf(i);
                array.put(value);
            }
            return array.toString();
        }

        /**
         * Empty strings are skipped. A parse failure stops the loop and returns the integers read
         * so far, and bad JSON gives an empty list.
         */
        private static List<Integer> stringToList(String value) {
            List<Integer> list = new ArrayList<Integer>();
            try {
                JSONArray array = new JSONArray(value);
                String tmp;
                Integer in;
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    tmp = array.getString(i);
                    if (!TextUtils.isEmpty(tmp)) {
                        in = Integer.valueOf(tmp);
                        list.add(in);
                    }
                }
            } catch (Exception e) {
            }
            return list;
        }

        /**
         * The keys written here are the ones createFromString reads back; "blockIndex" holds
         * mStartBlockIndex, and both lists are nested as JSON array strings.
         */
        public String ToString() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("start", start);
            o.put("inBlockstart", inBlockstart);
            o.put("blockIndex", mStartBlockIndex);
            o.put("mCoverList", listToString(mCoverList));
            o.put("mCoverCountList", listToString(mCoverCountList));
            o.put("oldtext", oldtext);
            o.put("newtext", newtext);
            o.put("isComposing", isComposing);
            o.put("isReplaceAll", isReplaceAll);
            o.put("isReplaceOne", isReplaceOne);
            o.put("isCutAll", isCutAll);
            return o.toString();
        }

        public static TextChange createFromString(String str)
                throws JSONException {
            // Every key must be present; getInt, getString and getBoolean throw JSONException for
            // a missing or mistyped key, and the texts come back as String.
            JSONObject o = new JSONObject(str);
            TextChange ret = new TextChange();
            ret.start = o.getInt("start");
            ret.inBlockstart = o.getInt("inBlockstart");
            ret.mStartBlockIndex = o.getInt("blockIndex");
            ret.mCoverList = stringToList(o.getString("mCoverList"));
            ret.mCoverCountList = stringToList(o.getString("mCoverCountList"));
            ret.oldtext = o.getString("oldtext");
            ret.newtext = o.getString("newtext");
            ret.isComposing = o.getBoolean("isComposing");
            ret.isReplaceAll = o.getBoolean("isReplaceAll");
            ret.isReplaceOne = o.getBoolean("isReplaceOne");
            ret.isCutAll = o.getBoolean("isCutAll");
            return ret;
        }
    }
}
