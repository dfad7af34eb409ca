/*
 * Records edits made in a block-based edit text as undo entries and replays them for undo and
 * redo. As a TextWatcher, beforeTextChanged captures the old text, its offset inside the block
 * where it starts, and which shown blocks it covers with how many chars fall in each.
 * onTextChanged then completes that pending change with the new text, pushes it onto the undo
 * stack and empties redo. Undo and redo pop a change from one stack, reload the blocks it covers,
 * swap the text back or forward, and push it onto the other stack. askIgnore must be called right
 * before a programmatic replace so the watcher does not record it, while replace-all and cut-all
 * entries are pushed through their own methods and replayed differently.
 */
package com.melsavio.texteditor.widget;

import android.annotation.SuppressLint;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.melsavio.texteditor.activity.TextEditorMainActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class UndoHandler implements TextWatcher {
	private static final String TAG = "UndoHandler";
	private static final boolean DEBUG = false;
	// 在beforeTextChanged中记录下来，供textChanged中使用。只记录旧的内容
	private UndoBuffer.TextChange mLastChange = null;
	private UndoBuffer mUndo = new UndoBuffer();
	private UndoBuffer mRedo = new UndoBuffer();
	/**
	 * When set, the next beforeTextChanged clears it and returns without recording, so a replace
	 * made by undo, redo or cut-all is not itself pushed as a new change.
	 */
	private boolean mIngore = false;
	/**
	 * Set by doingReplace before a single search replace; the next beforeTextChanged copies it
	 * into isReplaceOne, keeps the search active, and resets it.
	 */
	private boolean mDoingReplace = false;
	private MelsaVioEditText mEditText;
	private MelsaVioTabstripItem mTabTop;

	public UndoHandler(MelsaVioEditText edit, MelsaVioTabstripItem tabTop) {
		mEditText = edit;
		mTabTop = tabTop;
	}

	public void setUndoList(UndoBuffer buffer) {
		mUndo = buffer;
	}

	public void setRedoList(UndoBuffer buffer) {
		mRedo = buffer;
	}

	public String getUndoBufferByString() {
		if (mUndo != null) {
			return mUndo.toString();
		}
		return "";
	}

	public String getRedoBufferByString() {
		if (mRedo != null) {
			return mRedo.toString();
		}
		return "";
	}

	/**
	 * Restores the undo history from its string form; when parsing yields null the current buffer
	 * is kept.
	 */
	public void setUndo(String s) {
		UndoBuffer buffer = UndoBuffer.createFromString(s);
		if (buffer != null) {
			mUndo = buffer;
		}
	}

	public void setRedo(String s) {
		UndoBuffer buffer = UndoBuffer.createFromString(s);
		if (buffer != null) {
			mRedo = buffer;
		}
	}

	public void clearHistory() {
		mUndo.clean();
		mRedo.clean();
	}

	public void askIgnore() {
		mIngore = true;
	}

	public void doingReplace() {
		mDoingReplace = true;
	}

	/**
	 * Pops the latest change and reverts it, then pushes it onto redo: replace-all runs the
	 * reverse replacement, cut-all rebuilds every block, and any other change puts the old text
	 * back at the block's current start plus the stored in-block offset.
	 */
	public void doUnDo() {
		UndoBuffer.TextChange change = mUndo.pop();
		if (change != null) {
			if (change.isReplaceAll) {
				SearchHelper.replaceAll(mEditText, change.newtext.toString(),
						change.oldtext.toString(), this, null);
				mRedo.push(change);
			} else if (change.isCutAll) {
				undoCutAll(change);
			} else {
				try {
					Editable text = mEditText.getEditableText();
					ArrayList<FileBlock> alllist = mEditText.getList();
					int index = change.mStartBlockIndex;
					List<Integer> blockIndexList = change.mCoverList;
					// A change inside one block only needs that block loaded when it is hidden;
					// the span moves below are needed only when the change covered several blocks.
					if (blockIndexList.size() <= 1) {
						if (!mEditText.isBlockShown(index)) {
							List<FileBlock> list = mEditText
									.getListAccordingIndex(blockIndexList);
							mEditText.loadBlock(list);
						}
						FileBlock b = alllist.get(index);
						// The offset is rebuilt from where the block starts now, e.g. a block now
						// starting at 500 with an in-block offset of 12 gives a replace from 512
						// over the new text's length.
						int start = change.inBlockstart + b.start;
						askIgnore();
						text.replace(start, change.newtext.length() + start,
								change.oldtext);
						Selection.setSelection(text, change.oldtext.length()
								+ start);
						mRedo.push(change);
					} else {
						List<FileBlock> list = mEditText
								.getListAccordingIndex(blockIndexList);
						mEditText.loadBlock(list);
						FileBlock b = alllist.get(index);
						int start = change.inBlockstart + b.start;
						// The old text becomes a SpannableString so each block's boundary spans
						// can be moved into it at the offsets they had before the edit; step is
						// the running offset, advanced by each block's covered count.
						SpannableString ss = new SpannableString(
								change.oldtext);
						int step = 0;
						for (Integer i : blockIndexList) {
							FileBlock block = alllist.get(i);
							block.setChanged();
							int count = change.mCoverCountList.get(blockIndexList.indexOf(i));
							int startF = text.getSpanFlags(block.mStartSpan);
							int endF = text.getSpanFlags(block.mEndSpan);
							// An empty block has both marks at one point, so both move, e.g. with
							// counts [5,3] the second block's marks land at 5 and 8.
							if (block.start == block.end) {
								text.removeSpan(block.mStartSpan);
								text.removeSpan(block.mEndSpan);
								ss.setSpan(block.mStartSpan, step, step, startF);
								ss.setSpan(block.mEndSpan, step + count, step
										+ count, endF);
							} else {
								boolean isFirst;
								if (blockIndexList.indexOf(i) == 0) {
									isFirst = true;
								} else {
									isFirst = false;
								}

								boolean isLast;
								if (blockIndexList.indexOf(i) == (blockIndexList
										.size() - 1)) {
									isLast = true;
								} else {
									isLast = false;
								}

								// For a non-empty block only the first covered block's end mark
								// and the last covered block's start mark move into the restored
								// text; middle blocks are left as they are.
								if (isFirst) {
									text.removeSpan(block.mEndSpan);
									ss.setSpan(block.mEndSpan, step + count,
											step + count, endF);
								}

								if (isLast) {
									text.removeSpan(block.mStartSpan);
									ss.setSpan(block.mStartSpan, step, step, startF);
								}
							}
							step += count;
						}
						askIgnore();
						text.replace(start, change.newtext.length() + start, ss);
						Selection.setSelection(text, change.oldtext.length()
								+ start);
						mRedo.push(change);
					}
				} catch (Exception e) {
					// A failure while reverting empties both undo and redo, and the popped change
					// is pushed nowhere.
					clearHistory();
				}
			}
			mEditText.reCountBlocks();
		}
	}

	/**
	 * Pops a redo change and applies it forward: replace-all repeats the replacement, cut-all
	 * empties everything again, and any other change loads its covered blocks, replaces the old
	 * text at the recorded offset with the new text and marks each covered block changed. The
	 * change is then pushed back onto undo.
	 */
	public void doRedo() {
		UndoBuffer.TextChange change = mRedo.pop();
		if (change != null) {
			if (change.isReplaceAll) {
				SearchHelper.replaceAll(mEditText, change.oldtext.toString(),
						change.newtext.toString(), this, null);
			} else if (change.isCutAll) {
				redoCutAll(change);
			} else {
				Editable text = mEditText.getEditableText();
				askIgnore();
				ArrayList<FileBlock> alllist = mEditText.getList();
				int index = change.mStartBlockIndex;
				List<Integer> blockIndexList = change.mCoverList;
				List<FileBlock> list = mEditText
						.getListAccordingIndex(blockIndexList);
				mEditText.loadBlock(list);
				FileBlock b = alllist.get(index);
				int start = change.inBlockstart + b.start;
				askIgnore();
				text.replace(start, change.oldtext.length() + start,
						change.newtext);
				Selection.setSelection(text, change.newtext.length() + start);
				for (Integer i : blockIndexList) {
					FileBlock block = alllist.get(i);
					block.setChanged();
				}
			}
			mUndo.push(change);
		}
		mEditText.reCountBlocks();
	}

	/**
	 * Removes the boundary spans of every shown block and empties the shown list, then slices the
	 * saved old text by the per-block counts and restores the blocks in order, e.g. counts [4,6]
	 * on 10 chars give block 0 chars 0–4 and block 1 chars 4–10.
	 */
	private void undoCutAll(UndoBuffer.TextChange change) {
		ArrayList<FileBlock> alllist = mEditText.getList();
		List<Integer> countList = change.mCoverCountList;
		int start = 0;
		// clear all spans
		ArrayList<FileBlock> shownList = mEditText.getShownList();
		Editable e = mEditText.getEditableText();
		for (FileBlock fb : shownList) {
			e.removeSpan(fb.mEndSpan);
			e.removeSpan(fb.mStartSpan);
		}
		mEditText.getShownList().clear();
		for (int i = 0; i < countList.size(); i++) {
			int count = countList.get(i);
			CharSequence tmp = change.oldtext.subSequence(start, start + count);
			start += count;
			FileBlock fb = alllist.get(i);
			fb.recoverdByCutAll(tmp.toString());
			mEditText.loadBlock(fb, true);
		}
		mRedo.push(change);
	}

	/**
	 * Clears every block and empties the editor with the ignore flag set, so the deletion is not
	 * recorded as a new change.
	 */
	private void redoCutAll(UndoBuffer.TextChange change) {
		ArrayList<FileBlock> list = mEditText.getList();
		Editable e = mEditText.getEditableText();
		for (FileBlock fb : list) {
			fb.clearByCutAll();
		}
		mIngore = true;
		e.replace(0, e.length(), "");
	}

	/**
	 * Records a cut of the whole document as one undo entry: each block's real text is appended in
	 * list order to oldtext with its length in mCoverCountList, each block is cleared, and the
	 * shown blocks' indices go into mCoverList. Returns the joined text; redo is emptied and any
	 * pending change dropped.
	 */
	public String putCutAllChange() {
		mRedo.removeAll();
		mLastChange = null;
		UndoBuffer.TextChange change = new UndoBuffer.TextChange();
		StringBuilder text = new StringBuilder();
		ArrayList<FileBlock> list = mEditText.getList();
		change.inBlockstart = 0;
		ArrayList<Integer> countList = new ArrayList<Integer>();
		Editable e = mEditText.getEditableText();
		for (FileBlock fb : list) {
			String tmp = fb.getRealText(e);
			text.append(tmp);
			countList.add(tmp.length());
			fb.clearByCutAll();
		}
		change.mCoverCountList.clear();
		change.mCoverCountList.addAll(countList);

		ArrayList<Integer> coverList = new ArrayList<Integer>();
		ArrayList<FileBlock> shownList = mEditText.getShownList();
		for (FileBlock fb : shownList) {
			coverList.add(fb.mIndex);
		}
		change.mCoverList.addAll(coverList);

		change.isCutAll = true;
		change.oldtext = text;
		change.newtext = "";
		this.mUndo.pushReplaceAll(change);
		mRedo.removeAll();
		mTabTop.setChanged(true);
		return text.toString();
	}

	/**
	 * Records a replace-all as one undo entry holding only the search and replacement strings;
	 * undo and redo rerun the replacement in the matching direction.
	 */
	public void putReplaceAllChange(String from, String to) {
		mRedo.removeAll();
		mLastChange = null;
		UndoBuffer.TextChange change = new UndoBuffer.TextChange();
		change.isReplaceAll = true;
		change.oldtext = from;
		change.newtext = to;
		this.mUndo.pushReplaceAll(change);
		mTabTop.setChanged(true);
		mEditText.reCountBlocks();
	}

	/**
	 * Fills the pending change before an edit: finds the shown block holding start, stores the
	 * in-block offset and the old text, and lists each covered block with how many of the removed
	 * chars fall in it.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		mEditText.reCountBlocks();
		if (mIngore) {
			mIngore = false;
			return;
		}
		// Changes of MAX_SIZE chars or more are not recorded; both histories are emptied instead.
		if (count < UndoBuffer.MAX_SIZE) {
			if (mLastChange == null) {
				mLastChange = new UndoBuffer.TextChange();
			}
			int end = start + count;
			FileBlock changed = null;
			ArrayList<FileBlock> shownList = mEditText.getShownList();
			// If several shown blocks contain start, the last one in the list wins.
			for (FileBlock b : shownList) {
				if (start >= b.start && start < b.end) {
					changed = b;
				}
			}
			// An insertion at the very end falls past every block's range, so it goes to the last
			// shown block.
			if (changed == null && shownList.size() > 0) {
				FileBlock b = shownList.get(shownList.size() - 1);
				if (start == b.end) {
					changed = b;
				}
			}
			if (changed != null) {
				mLastChange.isReplaceOne = mDoingReplace;
				mLastChange.mStartBlockIndex = changed.mIndex;
				mLastChange.start = start;
				mLastChange.inBlockstart = start - changed.start;
				mLastChange.oldtext = s.subSequence(start, start + count)
						.toString();
				// A pure insertion covers only the starting block with a count of 0; composing
				// input skips the cover lists.
				if (count <= 0 && !mLastChange.isComposing) {
					changed.setChanged();
					mLastChange.mCoverList.add(changed.mIndex);
					mLastChange.mCoverCountList.add(count);
				} else if (count > 0 && !mLastChange.isComposing) {
					// E.g. deleting 90–130 from a block spanning 50–100, with next blocks 100–120
					// and 120–200, records counts 10, 20 and 10.
					if (end > changed.end) {
						for (FileBlock b : shownList) {
							if (b.mIndex == changed.mIndex) {
								changed.setChanged();
								mLastChange.mCoverList.add(changed.mIndex);
								mLastChange.mCoverCountList.add(b.end - start);
							} else if (b.mIndex > changed.mIndex) {
								b.setChanged();
								mLastChange.mCoverList.add(b.mIndex);
								if (end <= b.end) {
									mLastChange.mCoverCountList
											.add(end - b.start);
									break;
								} else {
									mLastChange.mCoverCountList.add(b.end
											- b.start);
								}
							}
						}
					} else {
						changed.setChanged();
						mLastChange.mCoverList.add(changed.mIndex);
						mLastChange.mCoverCountList.add(count);
					}
				}
			} else {
				// An edit outside every shown block is not recorded.
				mLastChange = null;
			}
		} else {
			// 粘贴大段文本无法保存undo，只能同时清空undo和redo表
			mUndo.removeAll();
			mRedo.removeAll();
			mLastChange = null;
		}

		// Any edit except a single replace cancels the active search.
		if (!mDoingReplace) {
			mEditText.cancelSearch();
		} else {
			mDoingReplace = false;
		}
	}

	/**
	 * Completes the pending change with the inserted text and pushes it onto undo, emptying redo,
	 * only when the edit starts where beforeTextChanged saw it, one side is non-empty and old and
	 * new text differ.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (mLastChange != null) {
			if (count < UndoBuffer.MAX_SIZE) {

				boolean ig = false;
				CharSequence cs = s.subSequence(start, start + count);
				// A composing span in the inserted range marks an input-method edit still in
				// progress, which is kept pending with isComposing set and an empty oldtext
				// instead of pushed.
				if (s instanceof Spannable) {
					Spannable sp = (Spannable) cs;
					Object[] sps = sp.getSpans(0, sp.length(), Object.class);
					if (sps != null) {
						for (int i = sps.length - 1; i >= 0; i--) {
							Object o = sps[i];
							if ((sp.getSpanFlags(o) & Spanned.SPAN_COMPOSING) != 0) {
								ig = true;
								mLastChange.isComposing = true;
							}
						}
					}
				}
				if (ig) {
					// 当前状态为中间状态或者以为中间状态的最后状态,都应该标记one为composing并且记录oldtext
					mLastChange.isComposing = true;
					mLastChange.oldtext = "";
					return;
				} else {
					// 仅在1:前面为composing,但是其中某个textchanged,并且正常 2:前一个为中间状态,重新输入composing
					// 的动作时回执行清空old。此时刚到达最终状态,不属于中间状态
					if (mLastChange.isComposing) {
						mLastChange.oldtext = "";
					}
				}
				mLastChange.newtext = s.subSequence(start, start + count)
						.toString();
				if (start == mLastChange.start
						&& (mLastChange.oldtext.length() > 0 || mLastChange.newtext
								.length() > 0)
						&& !equalsCharSequence(mLastChange.newtext,
								mLastChange.oldtext)) {
					mTabTop.setChanged(true);
					mUndo.push(mLastChange);
					mRedo.removeAll();
				}
			} else {
				mUndo.removeAll();
				mRedo.removeAll();
			}
			// The pending change is dropped after each completed edit so the next
			// beforeTextChanged starts fresh; composing edits return earlier and keep it.
			mLastChange = null;
			if (mEditText != null) {
				mEditText.setChanged();
				mEditText.askToAutoSave();
			}
		}
		mEditText.reCountBlocks();
	}

	/**
	 * After every edit, posts the word and line totals to the activity's handler as two status
	 * messages, if the handler exists.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		mEditText.reCountBlocks();
		if (mEditText.mActivity.handler != null) {
			Message msg = new Message();
			msg.arg1 = mEditText.getAllSizeWorks();
			msg.what = TextEditorMainActivity.MSG_STATUS_WORDS;
			mEditText.mActivity.handler.sendMessage(msg);
			Message msg1 = new Message();
			msg1.arg1 = mEditText.getAllLines();
			msg1.what = TextEditorMainActivity.MSG_STATUS_LINES;
			mEditText.mActivity.handler.sendMessage(msg1);
		}
	}

	/**
	 * Returns false when either side is null or empty, so "" and "" compare unequal; otherwise
	 * compares the string contents.
	 */
	private boolean equalsCharSequence(CharSequence s1, CharSequence s2) {
		if (TextUtils.isEmpty(s1) || TextUtils.isEmpty(s2)) {
			return false;
		}
		if (s1.length() != s2.length()) {
			return false;
		}
		return s1.toString().equals(s2.toString());
	}
}
