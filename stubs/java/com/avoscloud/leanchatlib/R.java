// Stand-in for leanchatlib's generated resource class com.avoscloud.leanchatlib.R. As in a real
// build, where a library's R takes the ids the app's build gives its resources, each field here is
// the app's R value of the same name (the app's R.java holds the chat resources). Only the fields
// that are used: the kakalib views' fallbacks (dimen, drawable) and the views ChatActivity builds (id).
package com.avoscloud.leanchatlib;

public final class R {

    private R() {
    }

    public static final class dimen {
        public static final int chat_BottomHeight_editText = com.sytenia.bonedict.patient.R.dimen.chat_BottomHeight_editText;
        public static final int chat_ContentMaxWidth = com.sytenia.bonedict.patient.R.dimen.chat_ContentMaxWidth;
        public static final int chat_ImageWidth = com.sytenia.bonedict.patient.R.dimen.chat_ImageWidth;
        public static final int chat_ItemMarginTop = com.sytenia.bonedict.patient.R.dimen.chat_ItemMarginTop;
        public static final int chat_MaxNameWidth = com.sytenia.bonedict.patient.R.dimen.chat_MaxNameWidth;
        public static final int chat_avatarSize = com.sytenia.bonedict.patient.R.dimen.chat_avatarSize;
        public static final int chat_bottom_more_height = com.sytenia.bonedict.patient.R.dimen.chat_bottom_more_height;
        public static final int chat_item_base_left_marginToUsername = com.sytenia.bonedict.patient.R.dimen.chat_item_base_left_marginToUsername;
        public static final int chat_playBtnWidth = com.sytenia.bonedict.patient.R.dimen.chat_playBtnWidth;
    }

    public static final class drawable {
        public static final int chat_btn_voice_normal = com.sytenia.bonedict.patient.R.drawable.chat_btn_voice_normal;
        public static final int emoji_frowning = com.sytenia.bonedict.patient.R.drawable.emoji_frowning;
        public static final int emoji_mask = com.sytenia.bonedict.patient.R.drawable.emoji_mask;
        public static final int emoji_neutral_face = com.sytenia.bonedict.patient.R.drawable.emoji_neutral_face;
        public static final int emoji_no_mouth = com.sytenia.bonedict.patient.R.drawable.emoji_no_mouth;
        public static final int emoji_open_mouth = com.sytenia.bonedict.patient.R.drawable.emoji_open_mouth;
    }

    public static final class id {
        public static final int back = com.sytenia.bonedict.patient.R.id.back;
        public static final int bottomLayout = com.sytenia.bonedict.patient.R.id.bottomLayout;
        public static final int connectException = com.sytenia.bonedict.patient.R.id.connectException;
        public static final int messageListView = com.sytenia.bonedict.patient.R.id.messageListView;
        public static final int sendBtn = com.sytenia.bonedict.patient.R.id.sendBtn;
        public static final int textEdit = com.sytenia.bonedict.patient.R.id.textEdit;
        public static final int titleText = com.sytenia.bonedict.patient.R.id.titleText;
    }
}
