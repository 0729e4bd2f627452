/*
 * Shows a list of VocabModel entries as flip cards in a RecyclerView, each with a front (English
 * word, KK phonemic text and a Chinese text) and a back (an optional picture and up to two English
 * and Chinese sentence pairs). onCreateViewHolder sizes each card from the parent and the chosen
 * orientation and records that size, and onBindViewHolder then uses it to size the picture.
 * Per-card state lives in the models, not the views: which Chinese texts show and which side faces
 * up are read from each VocabModel on every bind and written back on taps, so recycled holders
 * show the right card. setVocabTranslationVisiable sets a global show or hide choice that each
 * model applies once, on its next bind. Favorite, speech and whole-card taps go to one static
 * listener that has to be set through setOnItemClickLitener before any tap.
 */
package com.britedor.learningmaterial.Component;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.britedor.learningmaterial.ApiManager;
import com.britedor.learningmaterial.Constants.CARD_SIDE;
import com.britedor.learningmaterial.R;
import com.britedor.learningmaterial.Singleton;
import com.britedor.learningmaterial.model.VocabModel;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class VocabCardListAdapter extends RecyclerView.Adapter<VocabCardListAdapter.ViewHolder> {

    private List<VocabModel> mVocabs;
    /**
     * Read when cards are created, to size them, and on each bind, to pick the picture margin and
     * the flip animation pair.
     */
    private int mOrientation;   // 1 = portrait, otherwise landscape
    /**
     * Size in pixels of the most recently created card; onBindViewHolder makes the picture half of
     * mViewHeight tall.
     */
    private int mViewHeight;
    private int mViewWidth;
    private Context mContext;
    private int mBookID;
    /**
     * Visibility that the next bind after setVocabTranslationVisiable gives every Chinese text;
     * only View.VISIBLE or View.INVISIBLE, starting as INVISIBLE.
     */
    private int isShowChineseVocab;
    /**
     * Static, so one listener is shared by every adapter instance and reached by the static
     * ViewHolder; each setOnItemClickLitener call replaces it for all of them.
     */
    private static ApiManager.OnVocabItemClickListener mOnVocabItemClickListener;
    /**
     * Position of the last card bound, which is not necessarily the card on screen, since
     * RecyclerView binds cards in whatever order it lays them out.
     */
    private int mCurrentPosition;

    /**
     * Keeps the given list itself rather than a copy, so setItems, addItem and the removal methods
     * also change the caller's list.
     */
    public VocabCardListAdapter(Context context, int bookID, List<VocabModel> data){
        mOrientation = Configuration.ORIENTATION_PORTRAIT;
        mContext = context;
        mBookID = bookID;
        mVocabs = data;
        isShowChineseVocab = View.INVISIBLE;
    }

    @Override
    public VocabCardListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_vocab_cardlist, parent, false);
        // Vertical card width and height
        int cardHeightMargin = (int) mContext.getResources().getDimension(R.dimen.vocab_cardlist_margin_TB);
        // Six margins come off one dimension and the card fills the other. Example: a parent 1000
        // px tall with a 20 px margin gives a portrait card of full parent width by 1000 - 120 =
        // 880 px; in landscape the width loses the 120 px instead.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            v.getLayoutParams().width = parent.getWidth();
            v.getLayoutParams().height = parent.getHeight() - (cardHeightMargin * 6);
        }
        else{
            v.getLayoutParams().width = parent.getWidth() - (cardHeightMargin * 6);
            v.getLayoutParams().height = parent.getHeight();
        }
        mViewHeight = v.getLayoutParams().height;
        mViewWidth = v.getLayoutParams().width;

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        VocabModel data = mVocabs.get(position);
        mCurrentPosition = position;

        // Screen density, used below to turn pixel dimensions back into dp numbers and to turn 15
        // dp into pixels for the landscape picture margin.
        float dpi = mContext.getResources().getDisplayMetrics().density;

        // Setting K,K phonemic
        holder.txtVocabKK.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/ArialUnicode.ttf"));
        // Setting central 字體 auto text size
        holder.txtEnglishVocab.setPrecision(0.1f);
        // getDimension returns pixels, so dividing by density gives the dp number, which is then
        // applied as sp; for example a 48 px dimension at density 3 becomes 16 sp.
        holder.txtEnglishVocab.setTextSize(TypedValue.COMPLEX_UNIT_SP, mContext.getResources().getDimension(R.dimen.vocab_cardlist_en)/dpi);
        holder.txtEnglishVocab.setSizeToFit(true);
        // Setting text
        holder.txtEnglishVocab.setText(data.getEnglishVocab());
        holder.txtChineseVocab.setText(data.getChineseVocabWithPOS());
        // Flag set by setVocabTranslationVisiable: the global choice goes to the word and both
        // sentence translations and is stored in the model's three values, and the flag is
        // cleared, so later binds of this card use the stored values and keep any taps made since.
        if (data.getChineseVisiable()){
            Singleton.Logcat.e("Check : " + position);
            holder.txtChineseVocab.setVisibility(isShowChineseVocab);
            mVocabs.get(position).setFrontChineseVisiable(isShowChineseVocab);
            mVocabs.get(position).setBack1ChineseVisiable(isShowChineseVocab);
            mVocabs.get(position).setBack2ChineseVisiable(isShowChineseVocab);
            holder.txtChineseSentence1_back.setVisibility(isShowChineseVocab);
            holder.txtChineseSentence2_back.setVisibility(isShowChineseVocab);
            data.setChineseVisiable(false);
            // Each extend icon is the opposite of its text, so when the texts are hidden as
            // INVISIBLE the user can still reveal each one by tapping its icon.
            if (isShowChineseVocab == View.VISIBLE) {
                holder.vFrontExtend.setVisibility(View.GONE);
                holder.vBackExtend1.setVisibility(View.GONE);
                holder.vBackExtend2.setVisibility(View.GONE);
            }else{
                holder.vFrontExtend.setVisibility(View.VISIBLE);
                holder.vBackExtend1.setVisibility(View.VISIBLE);
                holder.vBackExtend2.setVisibility(View.VISIBLE);
            }
        }else{
            // Normal bind: a text shows only if its stored value is exactly VISIBLE; INVISIBLE
            // from the global hide and GONE from a tap both become GONE here, with the matching
            // extend icon shown instead.
            if (mVocabs.get(position).getFrontChineseVisiable() == View.VISIBLE) {
                holder.txtChineseVocab.setVisibility(View.VISIBLE);
                holder.vFrontExtend.setVisibility(View.GONE);
            }else{
                holder.txtChineseVocab.setVisibility(View.GONE);
                holder.vFrontExtend.setVisibility(View.VISIBLE);
            }
            if (mVocabs.get(position).getBack1ChineseVisiable() == View.VISIBLE) {
                holder.txtChineseSentence1_back.setVisibility(View.VISIBLE);
                holder.vBackExtend1.setVisibility(View.GONE);
            }else{
                holder.txtChineseSentence1_back.setVisibility(View.GONE);
                holder.vBackExtend1.setVisibility(View.VISIBLE);
            }
            if (mVocabs.get(position).getBack2ChineseVisiable() == View.VISIBLE) {
                holder.txtChineseSentence2_back.setVisibility(View.VISIBLE);
                holder.vBackExtend2.setVisibility(View.GONE);
            }else{
                holder.txtChineseSentence2_back.setVisibility(View.GONE);
                holder.vBackExtend2.setVisibility(View.VISIBLE);
            }
        }
        // The six listeners below keep each Chinese text and its extend icon mutually exclusive,
        // and they write back to the model so rebinding restores the choice. They look up the
        // holder's current position, since a removal shifts bound holders without rebinding them.
        holder.vFrontExtend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                holder.txtChineseVocab.setVisibility(View.VISIBLE);
                mVocabs.get(holder.getAdapterPosition()).setFrontChineseVisiable(View.VISIBLE);

            }
        });
        holder.txtChineseVocab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                holder.vFrontExtend.setVisibility(View.VISIBLE);
                mVocabs.get(holder.getAdapterPosition()).setFrontChineseVisiable(View.GONE);

            }
        });
        holder.vBackExtend1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                holder.txtChineseSentence1_back.setVisibility(View.VISIBLE);
                mVocabs.get(holder.getAdapterPosition()).setBack1ChineseVisiable(View.VISIBLE);

            }
        });
        holder.txtChineseSentence1_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                holder.vBackExtend1.setVisibility(View.VISIBLE);
                mVocabs.get(holder.getAdapterPosition()).setBack1ChineseVisiable(View.GONE);

            }
        });
        holder.vBackExtend2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                holder.txtChineseSentence2_back.setVisibility(View.VISIBLE);
                mVocabs.get(holder.getAdapterPosition()).setBack2ChineseVisiable(View.VISIBLE);

            }
        });
        holder.txtChineseSentence2_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                v.setVisibility(View.GONE);
                holder.vBackExtend2.setVisibility(View.VISIBLE);
                mVocabs.get(holder.getAdapterPosition()).setBack2ChineseVisiable(View.GONE);

            }
        });

        // The KK text is shown with every backslash removed; a string without one is shown
        // unchanged.
        String vocabKKText;
        String vocabKK = data.getVocabKK();

        // Get K,K phonemic
        if (vocabKK.contains("\\")){
            vocabKKText = vocabKK.replace("\\", "");
        }else{
            vocabKKText = vocabKK;
        }
        holder.txtVocabKK.setText(vocabKKText);

        // Get Illustration pic
        if (!data.getSentenceImgName().equals("")) {
            // An empty image name means no picture. Otherwise the file is read from the app's
            // files directory under a folder named by the book ID, e.g. <filesDir>/12/<image name>
            // for book 12, and shown half the card height tall.
            holder.vSentencePic.setVisibility(View.VISIBLE);
            holder.vSentencePic.setImageDrawable(Drawable.createFromPath(mContext.getFilesDir() + "/" + mBookID + "/" + data.getSentenceImgName()));
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mViewHeight / 2);
                holder.vSentencePic.setLayoutParams(lp);
            }else{
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mViewHeight / 2);
                // Landscape adds a top margin of 15 dp rounded to pixels; at density 2 this is
                // (int) (30 + 0.5) = 30 px.
                lp.setMargins(0, (int) (15 * dpi + 0.5f), 0, 0);
                holder.vSentencePic.setLayoutParams(lp);
            }
            // The sentence block sits below the picture; new params on each bind replace the
            // anchor rule left by the holder's previous card.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.BELOW, R.id.img_vocab_cardlist_pic);
            holder.vSentenceParent.setLayoutParams(lp);
        }else {
            // Without a picture the sentence block is anchored below the back favorite button
            // instead.
            holder.vSentencePic.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.BELOW, R.id.ic_parent_favorite_vocab_cardlist_back);
            holder.vSentenceParent.setLayoutParams(lp);
        }

        // Setting first 例句 auto text size
        holder.txtEnglishSentence1_back.setTextSize(TypedValue.COMPLEX_UNIT_SP, mContext.getResources().getDimension(R.dimen.vocab_cardlist_sentences_en)/dpi);
        // Precision is the step the autofit text size search uses, here 0.1.
        holder.txtEnglishSentence1_back.setPrecision(0.1f);
        holder.txtChineseSentence1_back.setTextSize(TypedValue.COMPLEX_UNIT_SP, mContext.getResources().getDimension(R.dimen.vocab_cardlist_sentences_tw)/dpi);
        holder.txtChineseSentence1_back.setPrecision(0.1f);
        // Setting second 例句 auto text size
        holder.txtEnglishSentence2_back.setTextSize(TypedValue.COMPLEX_UNIT_SP, mContext.getResources().getDimension(R.dimen.vocab_cardlist_sentences_en)/dpi);
        holder.txtEnglishSentence2_back.setPrecision(0.1f);
        holder.txtChineseSentence2_back.setTextSize(TypedValue.COMPLEX_UNIT_SP, mContext.getResources().getDimension(R.dimen.vocab_cardlist_sentences_tw) / dpi);
        holder.txtChineseSentence2_back.setPrecision(0.1f);

        // The Chinese list is read at the same indexes as the English list, so it needs at least
        // as many entries as are shown: one for a single sentence, two when both blocks are
        // filled.
        List<String> englishSentences = data.getEnglishSentence();
        List<String> chineseSentences = data.getChineseSentence();
        // Setting sentence
        if (englishSentences.size() != 0) {
            // One sentence: with a picture the English text may use 4 lines in portrait or 3 in
            // landscape and the Chinese 2; without one they may use 5 and 3. The second block is
            // hidden.
            if (englishSentences.size() == 1){
                if (!data.getSentenceImgName().equals("")){
                    if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        holder.txtEnglishSentence1_back.setMaxLines(4);
                    }else{
                        holder.txtEnglishSentence1_back.setMaxLines(3);
                    }
                    holder.txtChineseSentence1_back.setMaxLines(2);
                }else{
                    holder.txtEnglishSentence1_back.setMaxLines(5);
                    holder.txtChineseSentence1_back.setMaxLines(3);
                }
                holder.txtEnglishSentence1_back.setText(englishSentences.get(0));
                holder.txtChineseSentence1_back.setText(chineseSentences.get(0));
                holder.vSecondSentenceParent.setVisibility(View.GONE);
            }else{
                // Two or more sentences: each English text may use 4 lines, and at most the first
                // two sentences are shown.
                holder.txtEnglishSentence1_back.setMaxLines(4);
                holder.txtEnglishSentence2_back.setMaxLines(4);
                // When the model has exactly one sentence audio entry, the first block shows the
                // model's RAW English and Chinese texts and the second is hidden; otherwise the
                // first two list entries fill both blocks.
                if (data.getSentenceMP3().size() == 1) {
                    holder.txtEnglishSentence1_back.setText(data.getEnglishSentenceRAW());
                    holder.txtChineseSentence1_back.setText(data.getChineseSentenceRAW());
                    holder.vSecondSentenceParent.setVisibility(View.GONE);
                }else {
                    holder.txtEnglishSentence1_back.setText(englishSentences.get(0));
                    holder.txtChineseSentence1_back.setText(chineseSentences.get(0));
                    holder.txtEnglishSentence2_back.setText(englishSentences.get(1));
                    holder.txtChineseSentence2_back.setText(chineseSentences.get(1));
                    holder.vSecondSentenceParent.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // No sentences: the first block is blanked so a recycled holder does not keep another
            // card's text.
            holder.txtEnglishSentence1_back.setText("");
            holder.txtChineseSentence1_back.setText("");
            holder.vSecondSentenceParent.setVisibility(View.GONE);
        }
        // Setting favorite icon
        if (data.getIsFavoriteVocab()) {
            // Front and back show the same icon, chosen by the model's favorite flag.
            holder.imgFavoriteFront.setImageResource(R.drawable.ic_favorite_selected_card_use);
            holder.imgFavoriteBack.setImageResource(R.drawable.ic_favorite_selected_card_use);
        }
        else {
            holder.imgFavoriteFront.setImageResource(R.drawable.ic_favorite_normal_card_use);
            holder.imgFavoriteBack.setImageResource(R.drawable.ic_favorite_normal_card_use);
        }

        // The face-up side is stored in the model, so a holder that last showed the other side
        // animates to this card's side. Portrait uses the left-right flip and landscape the
        // up-down flip.
        if (data.getFlipSide() != holder.mSide) {
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT)
                holder.portraitFlipTo(data.getFlipSide());
            else
                holder.landscapeFlipTo(data.getFlipSide());
        }
    }

    @Override
    public int getItemCount() {
        return mVocabs.size();
    }

    /**
     * Holds one card's views, the side it currently shows and its flip animators; as a static
     * class it reaches the click listener only through the adapter's static field.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Starts at FRONT and is set at the start of each flip, before the animators run, so the
         * animator listeners read the arriving side.
         */
        protected CARD_SIDE mSide;
        protected AutofitTextView txtEnglishVocab;
        protected TextView txtChineseVocab;
        protected TextView txtVocabKK;
        protected RelativeLayout vFavoriteFrontParent;
        protected RelativeLayout vFavoriteBackParent;
        protected RelativeLayout vSpeechFrontParent;
        protected RelativeLayout vSpeechBackParent;
        protected ImageView imgFavoriteFront;
        protected ImageView imgFavoriteBack;

        protected AutofitTextView txtEnglishSentence1_back;
        protected AutofitTextView txtChineseSentence1_back;

        protected AutofitTextView txtEnglishSentence2_back;
        protected AutofitTextView txtChineseSentence2_back;
        protected LinearLayout vSentenceParent;
        protected LinearLayout vFirstSentenceParent;
        protected LinearLayout vSecondSentenceParent;

        protected ImageView vSentencePic;
        protected ImageView vFrontExtend;
        protected ImageView vBackExtend1;
        protected ImageView vBackExtend2;

        private View mView;
        /**
         * Two flip pairs, left-right for portrait and up-down for landscape, each with an out
         * animator for the leaving side and an in animator for the arriving side.
         */
        private AnimatorSet animLeftOut;
        private AnimatorSet animLeftIn;
        private AnimatorSet animUpDownOut;
        private AnimatorSet animUpDownIn;
        /**
         * Points to this same holder and is passed to the click callbacks.
         */
        private ViewHolder mHolder;

        /**
         * Registers this holder as click handler for the whole card and the four favorite and
         * speech buttons, finds the views, loads the flip animators and starts each Chinese text
         * hidden behind its extend icon.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            mSide = CARD_SIDE.FRONT;
            mView = itemView;
            mHolder = this;
            itemView.setOnClickListener(this);

            // Turns off the extra inner padding CardView can add to keep content away from its
            // rounded corners.
            CardView mCardView = itemView.findViewById(R.id.vocab_cardlist_view_back);
            mCardView.setPreventCornerOverlap(false);

            imgFavoriteFront = itemView.findViewById(R.id.ic_favorite_vocab_cardlist_front);
            imgFavoriteBack = itemView.findViewById(R.id.ic_favorite_vocab_cardlist_back);
            vFavoriteFrontParent = itemView.findViewById(R.id.ic_parent_favorite_vocab_cardlist_front);
            vFavoriteBackParent = itemView.findViewById(R.id.ic_parent_favorite_vocab_cardlist_back);
            vFavoriteFrontParent.setOnClickListener(this);
            vFavoriteBackParent.setOnClickListener(this);
            vSpeechFrontParent = itemView.findViewById(R.id.ic_parent_speech_vocab_cardlist_front);
            vSpeechBackParent = itemView.findViewById(R.id.ic_parent_speech_vocab_cardlist_back);
            vSpeechFrontParent.setOnClickListener(this);
            vSpeechBackParent.setOnClickListener(this);

            txtEnglishVocab = itemView.findViewById(R.id.txt_vocab_en_front);
            txtChineseVocab = itemView.findViewById(R.id.txt_vocab_ch_front);
            txtVocabKK = itemView.findViewById(R.id.txt_vocab_kk_front);
            vSentenceParent = itemView.findViewById(R.id.vocab_cardlist_view_sentences_parent);

            txtEnglishSentence1_back = itemView.findViewById(R.id.txt_vocab_sentences1_en_back);
            txtChineseSentence1_back = itemView.findViewById(R.id.txt_vocab_sentences1_tw_back);
            vSecondSentenceParent = itemView.findViewById(R.id.vocab_cardlist_view_sentences2_parent);
            txtEnglishSentence2_back = itemView.findViewById(R.id.txt_vocab_sentences2_en_back);
            txtChineseSentence2_back = itemView.findViewById(R.id.txt_vocab_sentences2_tw_back);

            // Each holder inflates its own animator sets, so flips on different cards run
            // independently.
            animLeftOut = (AnimatorSet) AnimatorInflater.loadAnimator(itemView.getContext(), R.animator.card_flip_left_out);
            animLeftIn = (AnimatorSet) AnimatorInflater.loadAnimator(itemView.getContext(), R.animator.card_flip_left_in);
            animUpDownOut = (AnimatorSet) AnimatorInflater.loadAnimator(itemView.getContext(), R.animator.card_flip_updown_out);
            animUpDownIn = (AnimatorSet) AnimatorInflater.loadAnimator(itemView.getContext(), R.animator.card_flip_updown_in);

            // Out and in listeners run the same steps, and running those steps twice in one flip
            // leaves the same result as running them once.
            animLeftOut.addListener(animationOutListener);
            animLeftIn.addListener(animationInListener);
            animUpDownOut.addListener(animationOutListener);
            animUpDownIn.addListener(animationInListener);

            vSentencePic = itemView.findViewById(R.id.img_vocab_cardlist_pic);

            // Until onBindViewHolder applies a model's values, each extend icon shows and each
            // Chinese text is gone.
            vFrontExtend = itemView.findViewById(R.id.img_front_extend);
            vFrontExtend.setVisibility(View.VISIBLE);
            txtChineseVocab.setVisibility(View.GONE);
            vBackExtend1 = itemView.findViewById(R.id.img_back_extend1);
            vBackExtend2 = itemView.findViewById(R.id.img_back_extend2);
            vBackExtend1.setVisibility(View.VISIBLE);
            vBackExtend2.setVisibility(View.VISIBLE);
            txtChineseSentence1_back.setVisibility(View.GONE);
            txtChineseSentence2_back.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            // Either favorite button goes to onFavoriteItemClick, either speech button to
            // onSpeechItemClick, and any other view, which is the card itself, to onItemClick;
            // each gets this holder and its current adapter position.
            switch (v.getId()) {
                case R.id.ic_parent_favorite_vocab_cardlist_front:
                case R.id.ic_parent_favorite_vocab_cardlist_back:
                    mOnVocabItemClickListener.onFavoriteItemClick(v, mHolder, getAdapterPosition());
                    break;
                case R.id.ic_parent_speech_vocab_cardlist_front:
                case R.id.ic_parent_speech_vocab_cardlist_back:
                    mOnVocabItemClickListener.onSpeechItemClick(v, mHolder, getAdapterPosition());
                    break;
                default:
                    mOnVocabItemClickListener.onItemClick(v, mHolder, getAdapterPosition());
                    break;
            }

        }

        public View getView() {
            return mView;
        }

        /**
         * Records the new side, points the out animator at the leaving side and the in animator at
         * the arriving side, and starts both together; flipping to BACK, for example, animates the
         * front out and the back in.
         */
        public void portraitFlipTo(CARD_SIDE side) {
            mSide = side;

            if (side == CARD_SIDE.FRONT) {
                animLeftOut.setTarget(mView.findViewById(R.id.vocab_cardlist_view_back));
                animLeftIn.setTarget(mView.findViewById(R.id.vocab_cardlist_view_front));
            } else {
                animLeftOut.setTarget(mView.findViewById(R.id.vocab_cardlist_view_front));
                animLeftIn.setTarget(mView.findViewById(R.id.vocab_cardlist_view_back));
            }

            animLeftOut.start();
            animLeftIn.start();
        }

        /**
         * Same steps as portraitFlipTo, using the up-down pair.
         */
        public void landscapeFlipTo(CARD_SIDE side) {
            mSide = side;

            if (side == CARD_SIDE.FRONT) {
                animUpDownOut.setTarget(mView.findViewById(R.id.vocab_cardlist_view_back));
                animUpDownIn.setTarget(mView.findViewById(R.id.vocab_cardlist_view_front));
            } else {
                animUpDownOut.setTarget(mView.findViewById(R.id.vocab_cardlist_view_front));
                animUpDownIn.setTarget(mView.findViewById(R.id.vocab_cardlist_view_back));
            }

            animUpDownOut.start();
            animUpDownIn.start();
        }

        /**
         * Runs when a flip animation starts and makes the arriving side, already held in mSide,
         * visible so it can animate in.
         */
        private void beforeFlip() {
            if (mSide == CARD_SIDE.FRONT)
                mView.findViewById(R.id.vocab_cardlist_view_front).setVisibility(View.VISIBLE);
            else
                mView.findViewById(R.id.vocab_cardlist_view_back).setVisibility(View.VISIBLE);
        }

        /**
         * Runs when a flip animation ends and hides the side that left, leaving only the face-up
         * side visible.
         */
        private void afterFlip() {
            if (mSide == CARD_SIDE.FRONT)
                mView.findViewById(R.id.vocab_cardlist_view_back).setVisibility(View.GONE);
            else
                mView.findViewById(R.id.vocab_cardlist_view_front).setVisibility(View.GONE);
        }

        private Animator.AnimatorListener animationOutListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                beforeFlip();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                afterFlip();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };

        private Animator.AnimatorListener animationInListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                beforeFlip();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                afterFlip();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
    }

    /**
     * Writes the static field, so the listener applies to every adapter instance and replaces any
     * earlier one.
     */
    public void setOnItemClickLitener(ApiManager.OnVocabItemClickListener onItemClickLitener) {
        VocabCardListAdapter.mOnVocabItemClickListener = onItemClickLitener;
    }

    /**
     * Size of the last created card, or 0 if no card has been created yet.
     */
    public int getViewHeight() {
        return mViewHeight;
    }

    public int getViewWidth() {
        return mViewWidth;
    }

    /**
     * Clears the current list with a full change notice, creating a new ArrayList instead if none
     * exists, then appends the given items.
     */
    public void setItems(List<VocabModel> items) {
        if (this.mVocabs != null) {
            this.mVocabs.clear();
            notifyDataSetChanged();
        } else {
            this.mVocabs = new ArrayList<>();
        }

        addItem(items);
    }

    /**
     * Sends one insertion notice per item at its new last index; adding 3 items to a list of 5
     * notifies positions 5, 6 and 7.
     */
    public void addItem(List<VocabModel> items) {
        for (int i = 0; i < items.size(); i++) {
            mVocabs.add(items.get(i));
            notifyItemInserted(mVocabs.size() - 1);
        }
    }

    public void removeAllItem() {
        mVocabs.clear();
        notifyDataSetChanged();
    }

    /**
     * The position has to lie in 0..getItemCount() - 1, or List.remove throws; only that position
     * is notified.
     */
    public void removeItem(int position) {
        mVocabs.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Returns this for chaining. Cards already created keep the size they got at creation, so set
     * it before the list first lays out.
     */
    public VocabCardListAdapter setOrientation(int flag){
        mOrientation = flag;
        return this;
    }

    /**
     * true picks VISIBLE and false INVISIBLE. Every model is flagged, so its next bind applies the
     * choice to all three Chinese texts and overrides earlier taps, and all items are rebound.
     */
    public void setVocabTranslationVisiable(boolean flag){
        if(flag){
            isShowChineseVocab = View.VISIBLE;
        }else{
            isShowChineseVocab = View.INVISIBLE;
        }
        for(VocabModel vocabModel : mVocabs){
            vocabModel.setChineseVisiable(true);
        }
        notifyItemRangeChanged(0, mVocabs.size());
    }

    public int getCurrentPosition(){
        return mCurrentPosition;
    }
}
