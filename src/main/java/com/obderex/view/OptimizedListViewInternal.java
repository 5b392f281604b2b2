package com.obderex.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Browser;
import android.text.ClipboardManager;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.utils.Utilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Cette classe dessine chaque message du ListView.
 * 
 */
class OptimizedListViewInternal extends View {

    private int mChildPadding;
    private LinkedList<ListViewObject> mChildren;
    private int mMaxChildren = 500;

    private ColorStateList mTextColor;
    private int mCurrentTextColor;
    private ColorStateList mLinkTextColor;

    private TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private static int mLeftRightPadding = -1;

    private Spannable mOldSelectedBuffer;
    private GestureDetector mGestureDetector;
    private ScrollView mParent;
    private AutoScrollRunnable mAutoScrollRunnable;
    private boolean mAutoScroll;
    private Spannable.Factory mSpannableFactory = Spannable.Factory.getInstance();

    private Rect mClipRect;
    private Rect mDrawingRect;
    private Paint mHighlightPaint;
    private Path mHighlightPath;

    /**
     * Ceci vise à jouer un cache des polices afin d'accélérer les prochains appels
     * de <code>measureText</code>. 
     */
    static {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.measureText("");
    }

    /**
     * Contient les informations permettant de dessiner un message.
     *
     */
    private static class ListViewObject {
        public int height;
        public Layout layout;
        public int y;
        public int flags;

        public ListViewObject(int flags, Layout l) {
            this.flags = flags;
            layout = l;
        }
    }

    /**
     * Gestion des gestes.
     *
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            handleLongPress(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            ObdeRex.getInstance().menuListUsers(true);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!handleLinkClick(e)) {
                ObdeRex.getInstance().menuChangerSalon(true);
            }
            return true;
        }
    }

    /**
     * Défile en bas lorsque la hauteur de la vue change.
     *
     */
    private class AutoScrollRunnable implements Runnable {

        private View mView;
        private ScrollView mScroller;

        public AutoScrollRunnable(ScrollView scroller, View view) {
            mScroller = scroller;
            mView = view;
        }

        @Override
        public void run() {
            ((OptimizedListView) mScroller).forceAutoScroll();
            mScroller.smoothScrollTo(0, mView.getHeight());

        }
    }

    public OptimizedListViewInternal(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public OptimizedListViewInternal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Le champ « density » est réglé par réflexion, à partir de l'API 5.
        if (Utilities.getSDKVersion() > 4) {
            @SuppressWarnings("rawtypes")
            Class c = mTextPaint.getClass();
            try {
                Field f = c.getField("density");
                f.setFloat(mTextPaint, getResources().getDisplayMetrics().density);
            } catch (SecurityException e) {
            } catch (NoSuchFieldException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        }

        mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighlightPaint.setStyle(Paint.Style.FILL);

        TypedArray a =
              context.obtainStyledAttributes(attrs, R.styleable.OptimizedListView, defStyle, 0);

        TypedArray appearance = null;
        TypedValue appearanceValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.textAppearanceSmall,
              appearanceValue, true)) {
            appearance = context.obtainStyledAttributes(appearanceValue.resourceId,
                  R.styleable.OptimizedListView);
        }

        int textColorHighlight = 0;
        ColorStateList textColor = null;
        ColorStateList textColorLink = null;
        float textSize = Utilities.getPreferences().getFloat("pref_fontsize", 13.0f);
        mChildPadding = Utilities.getPreferences().getInt("list_padding",6);
        
        if (appearance != null) {
            textColor = appearance.getColorStateList(R.styleable.OptimizedListView_textColor);
            textColorHighlight =
                  appearance.getColor(R.styleable.OptimizedListView_textColorHighlight, 0);
            textColorLink =
                  appearance.getColorStateList(R.styleable.OptimizedListView_textColorLink);
            appearance.recycle();
        }

        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.OptimizedListView_textColor:
                    textColor = a.getColorStateList(attr);
                    break;
                case R.styleable.OptimizedListView_textColorHighlight:
                    textColorHighlight = a.getColor(attr, 0);
                    break;
                case R.styleable.OptimizedListView_textColorLink:
                    textColorLink = a.getColorStateList(attr);
                    break;
                case R.styleable.OptimizedListView_textSize:
                    textSize = a.getFloat(attr, 13.0f);
                    break;
            }
        }
        a.recycle();

        if (textColor == null) {
            textColor = ColorStateList.valueOf(0xFF000000);
        }

        setTextColor(textColor);
        setLinkTextColor(textColorLink);
        if (textColorHighlight != 0) {
            setHighlightColor(textColorHighlight);
        }

        mGestureDetector = new GestureDetector(context, new GestureListener());

        if (!isInEditMode()) {
            mChildPadding = Math.round(Utilities.dipToPixels(getContext(), mChildPadding));
        }

        if (!isInEditMode() && (mLeftRightPadding == -1)) {
            mLeftRightPadding = Math.round(Utilities.dipToPixels(getContext(), 6.0f));
        }

        setPadding(mLeftRightPadding, 5, mLeftRightPadding, 5);
        setTextSize(textSize);

        mAutoScroll = true;
        mClipRect = new Rect();
        mDrawingRect = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mChildren != null) {
            int verticalPadding = getPaddingTop();
            int horizontalPadding = getPaddingLeft();

            if (verticalPadding > 0 || horizontalPadding > 0) {
                canvas.translate(horizontalPadding, verticalPadding);
            }

            // Seules les vues visibles sont dessinées
            canvas.getClipBounds(mClipRect);

            mDrawingRect.set(horizontalPadding, 0, getWidth() - getPaddingRight(), 0);

            int pixelPos;
            int oldTop = 0;
            for (ListViewObject obj : mChildren) {
                mDrawingRect.top = obj.y;

                if (mAdditionnalPadding > 0)
                    mDrawingRect.top += mAdditionnalPadding;

                mDrawingRect.bottom = mDrawingRect.top + obj.height + mChildPadding;

                boolean intercept = Rect.intersects(mClipRect, mDrawingRect);

                if (intercept) {
                    pixelPos = mDrawingRect.top - oldTop;
                    canvas.translate(0, pixelPos);

                    // Gestion de la sélection par le clic des liens
                    CharSequence buffer = obj.layout.getText();
                    int selStart = Selection.getSelectionStart(buffer);
                    int selEnd = Selection.getSelectionEnd(buffer);

                    if (selStart >= 0 && selStart != selEnd) {
                        if (mHighlightPath == null)
                            mHighlightPath = new Path();
                        obj.layout.getSelectionPath(selStart, selEnd, mHighlightPath);
                    } else if (mHighlightPath != null) {
                        mHighlightPath.reset();
                    }

                    obj.layout.draw(canvas, mHighlightPath, mHighlightPaint, 0);
                    obj.layout.draw(canvas);
                    oldTop = mDrawingRect.top;
                }

            }
        }
    }
    
    private int mAdditionnalPadding;

    /**
     * Détermine les dimensions du ListView selon le nombre de messages affichés.
     * Si la liste est plus haute que le parent (ScrollView), alors on autorise
     * la vue à défiler (en réglant sa hauteur sur le contenu total de la liste). Sinon,
     * on étire les vues à la fin pour remplir l'écran en entier.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // On obtient le Parent (ScrollView)
        if (mParent == null) {
            mParent = (ScrollView) getParent();
            mAutoScrollRunnable = new AutoScrollRunnable(mParent, this);
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.UNSPECIFIED) {
            throw new IllegalArgumentException("Height mode must be set to UNSPECIFIED");
        }

        if (widthMode == MeasureSpec.UNSPECIFIED) {
            throw new IllegalArgumentException("Width can't be set to UNSPECIFIED");
        }

        // On prend la largeur actuelle.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

        // On intègre le «padding» de la vue.
        int measuredHeight = getPaddingTop() + getPaddingBottom();

        // On ajoute la hauteur de chaque message à la hauteur totale
        // et le «padding» entre les messages.
        if (mChildren != null) {
            for (ListViewObject obj : mChildren) {
                measuredHeight += obj.height;
            }
            if (mChildPadding > 0) {
                if (mChildren.size() > 0) {
                    // On ajoute le "padding" entre les messages.
                    measuredHeight += (mChildren.size()-1) * mChildPadding;
                }
            }
        }

        // On calcule la hauteur du parent.
        int mbh = mParent.getMeasuredHeight();
        int mh = mParent.getHeight();
        int maxMeasuredHeight = (mbh < mh) ? mbh : mh;

        if (measuredHeight < maxMeasuredHeight) {
            // C'est ici qu'on étire la vue pour qu'elle soit aussi grande
            // que le parent.
            mAdditionnalPadding = maxMeasuredHeight - measuredHeight;
            measuredHeight = maxMeasuredHeight;
        } else {
            mAdditionnalPadding = -1;
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            invalidateLayouts(true);
        } else if (mAutoScroll && h != oldh) {
            mParent.post(mAutoScrollRunnable);
        }
    }

    /**
     * Cette méthode permet de recalculer la position Y de chaque élément, et au besoin
     * de recréer leur mise en page.
     * On s'en sert quand il change de taille ou quand la taille du «padding» entre les messages
     * change.
     * 
     * @param resetPaint si vrai, la mise en page du texte est recréée.
     */
    private void invalidateLayouts(boolean resetPaint) {
        if (mChildren != null) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            if (width < 0) width = 0;
            int curY = 0;

            mTextPaint.setColor(mCurrentTextColor);

            for (ListViewObject obj : mChildren) {
                CharSequence text = obj.layout.getText();
                if (resetPaint) {
                    obj.layout =
                          new StaticLayout(text, mTextPaint, width, Layout.Alignment.ALIGN_NORMAL,
                                1.0f, 0, false);
                }

                obj.height = obj.layout.getHeight();
                obj.y = curY;

                curY += obj.height + mChildPadding;
            }

            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                    invalidate();
                }
            });
        }
    }

    private Layout getLayoutFromText(CharSequence text) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width < 0) {
            width = 0;
        }

        return new StaticLayout(text, mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0,
              false);
    }

    private void updateTextColors() {
        boolean inval = false;
        int color = mTextColor.getColorForState(getDrawableState(), 0);

        if (color != mCurrentTextColor) {
            mCurrentTextColor = color;
            inval = true;
        }

        if (mLinkTextColor != null) {
            color = mLinkTextColor.getColorForState(getDrawableState(), 0);
            if (color != mTextPaint.linkColor) {
                mTextPaint.linkColor = color;
                inval = true;
            }
        }

        if (inval) {
            invalidateLayouts(true);
        }
    }

    /**
     * Toute cette partie vise à colorer un lien dans le texte selon l'action de l'utilisateur.
     */
    private boolean handleLinkClick(MotionEvent e) {
        if (mChildren == null) {
            return false;
        }

        // S'il n'y a pas d'éléments dans le ListView on ne fait rien.
        if (mChildren.size() == 0) {
            return false;
        }

        // On recherche le texte sous le toucher.
        boolean shouldInval = false;
        if (mOldSelectedBuffer != null && e.getAction() == MotionEvent.ACTION_UP) {
            Selection.removeSelection(mOldSelectedBuffer);
            mOldSelectedBuffer = null;
            shouldInval = true;
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        float x = e.getX();
        float y = e.getY();

        x -= (getPaddingLeft() - getScrollX());

        ListViewObject selObj = null;
        int startY = getPaddingTop();

        if (mAdditionnalPadding > 0)
            startY += mAdditionnalPadding;

        int ty;
        int ylimit;
        for (ListViewObject obj : mChildren) {
            ty = startY + obj.y;
            ylimit = ty + obj.height;
            if (y > ty && y < ylimit) {
                selObj = obj;
                break;
            }
        }

        if (selObj == null) {
            if (mOldSelectedBuffer != null) {
                Selection.removeSelection(mOldSelectedBuffer);
                mOldSelectedBuffer = null;
                shouldInval = true;
            }

            if (shouldInval) {
                invalidate();
            }

            return false;
        }

        y -= selObj.y + startY;

        if (y < 0)
            y = 0;

        int line = selObj.layout.getLineForVertical((int) y);
        float l1 = selObj.layout.getLineWidth(line);
        int off = selObj.layout.getOffsetForHorizontal(line, x);

        if (x > l1 || !(selObj.layout.getText() instanceof Spannable)) {
            getParent().requestDisallowInterceptTouchEvent(false);

            if (mOldSelectedBuffer != null) {
                Selection.removeSelection(mOldSelectedBuffer);
                mOldSelectedBuffer = null;
                invalidate();
            }

            return false;
        }

        Spannable buffer = (Spannable) selObj.layout.getText();

        ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
        if (link.length > 0) {
            if (e.getAction() == MotionEvent.ACTION_UP) {
                linkClick((URLSpan) link[0]);
            } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
                Selection.setSelection(buffer, buffer.getSpanStart(link[0]),
                      buffer.getSpanEnd(link[0]));

                assert mOldSelectedBuffer == null;

                mOldSelectedBuffer = buffer;
                shouldInval = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            if (shouldInval) {
                invalidate();
            }

            return true;
        } else if (mOldSelectedBuffer != null) {
            Selection.removeSelection(mOldSelectedBuffer);
            mOldSelectedBuffer = null;
            shouldInval = true;
        }

        if (shouldInval) {
            invalidate();
        }
        return false;
    }

    /**
     * Ouvre une page web à l'aide du lien passé dans span.
     * @param span le lien.
     */
    private void linkClick(URLSpan span) {
        Uri uri = Uri.parse(span.getURL());
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {}
    }

    /**
     * Instancie un nouveau ListViewObject.
     * @param child le message.
     * @param flag les flags.
     * @return l'objet créé.
     */
    private ListViewObject createListViewObject(CharSequence child, int flag) {
        ListViewObject item = new ListViewObject(flag, getLayoutFromText(child));

        ListViewObject last = null;
        if (mChildren != null) {
            if (mChildren.size() > 0) {
                last = mChildren.getLast();
            }
        }

        item.height = item.layout.getHeight();

        if (last == null) {
            item.y = 0;
        } else {
            item.y = last.y + last.height + mChildPadding;
        }

        return item;
    }

    /**
     * Ajoute un message dans le ListView.
     * @param child le message.
     * @param flag les flags.
     * @param invalidState pour redessiner les vues.
     */
    private void addChild(CharSequence child, int flag, boolean invalidState) {

        if (mChildren == null) {
            mChildren = new LinkedList<ListViewObject>();
        }

        Spannable buffer = mSpannableFactory.newSpannable(child);
        if (Linkify.addLinks(buffer, Linkify.WEB_URLS)) {
            child = buffer;
        }

        ListViewObject item = createListViewObject(child, flag);

        mChildren.add(item);
        if (mChildren.size() > mMaxChildren) {
            mChildren.removeFirst();
        }
        if (invalidState) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * Lancée lors d'un appui long, copie le texte de la ligne dans le «clipboard».
     * @param e l'événement de l'appui.
     */
    private void handleLongPress(MotionEvent e) {
        if (mChildren == null) {
            return;
        }

        // S'il n'y a pas d'éléments dans le ListView on ne fait rien.
        if (mChildren.size() == 0) {
            return;
        }

        float y = e.getY();

        Layout layout = null;
        int startY = getPaddingTop();

        if (mAdditionnalPadding > 0)
            startY += mAdditionnalPadding;

        int ty;
        int ylimit;
        for (ListViewObject obj : mChildren) {
            ty = startY + obj.y;
            ylimit = ty + obj.height;
            if (y > ty && y < ylimit) {
                layout = obj.layout;
                break;
            }
        }

        if (layout != null) {
            final CharSequence str = layout.getText();
            copyText(str, true);
        }
    }

    /**
     * Copie le texte dans le «clipboard».
     * @param text le texte à copier.
     * @param showToast afficher un Toast.
     */
    private void copyText(CharSequence text, boolean showToast) {
        ClipboardManager manager =
              (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        
        manager.setText(text);

        if (showToast) {
            final Vibrator vibrator =
                    (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

            try {
                vibrator.vibrate(50);
            }
            catch (SecurityException e) {
                // Cette permission n'est pas toujours donnée par défaut
                // elle n'est pas vitale donc on peut l'ignorer.
            }
            
            ObdeRex.getInstance().showToast(R.string.text_copied);
        }
    }

    /**
     * Ajoute un message dans le ListView.
     */
    public void addChild(CharSequence child, int flag) {
        addChild(child, flag, true);
    }

    /**
     * Recharge tout ListView avec ces messages.
     * @param messages les messages qui vont servir à reconstruire la liste.
     */
    public void addChildren(ArrayList<CharSequence> messages) {
        removeAllChildren();

        final ArrayList<CharSequence> cloned = (ArrayList<CharSequence>) messages.clone();
        for (CharSequence message : cloned) {
            addChild(message, 0, false);
        }

        requestLayout();
        invalidate();
    }

    /**
     * Efface tout les messages.
     */
    public void removeAllChildren() {
        if (mChildren != null) {
            if (mChildren.size() > 0) {
                mChildren.clear();
                requestLayout();
                invalidate();
            }
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        int oldl = getPaddingLeft();
        int oldr = getPaddingRight();
        super.setPadding(left, top, right, bottom);
        if (oldl != left || oldr != right) {
            invalidateLayouts(true);
        }
    }

    /**
     * Défini le «padding» entre les messages.
     * @param padding la valeur du «padding» en pixels.
     */
    public void setChildrenPadding(int padding) {
        if (mChildPadding != padding) {
            mChildPadding = padding;
            invalidateLayouts(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (handleLinkClick(e))
            return true;

        return mGestureDetector.onTouchEvent(e);
    }

    /**
     * Définit la couleur du texte, à passer dans les fichiers de styles. Appelle
     * <code>updateTextColors</code> à l'intérieur de cette méthode.
     * @param colors les couleurs du texte.
     */
    public void setTextColor(ColorStateList colors) {
        mTextColor = colors;
        updateTextColors();
    }

    /**
     * Définit la couleur des liens. Appelle <code>updateTextColors</code>.
     * @see OptimizedListViewInternal#setTextColor(ColorStateList)
     * @param colors les couleurs des liens.
     */
    public void setLinkTextColor(ColorStateList colors) {
        mLinkTextColor = colors;
        updateTextColors();
    }

    /**
     * Définit la couleur pour la sélection.
     * @param color la couleur en hexadécimal.
     */
    public void setHighlightColor(int color) {
        if (mHighlightPaint.getColor() != color) {
            mHighlightPaint.setColor(color);
            invalidate();
        }
    }

    /**
     * Définit la taille du texte.
     * @param size la taille de la police. 
     */
    public void setTextSize(float size) {
        Context c = getContext();
        Resources r;

        if (c == null)
            r = Resources.getSystem();
        else
            r = c.getResources();

        float newsize =
              TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, r.getDisplayMetrics());

        if (Math.abs(mTextPaint.getTextSize() - newsize) > 0.001) {
            mTextPaint.setTextSize(newsize);
            invalidateLayouts(true);
        }
    }

    /**
     * Définit le défilement automatique vers le bas.
     * @param autoScroll si vraie alors le défilement automatique est actif.
     */
    public void setAutoScroll(boolean autoScroll) {
        mAutoScroll = autoScroll;
    }

    /**
     * Dit si oui ou non le défilement automatique est actif.
     */
    public boolean isAutoScrolling() {
        return mAutoScroll;
    }
}
