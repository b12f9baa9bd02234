/*
 * Hosts a native ad by inflating a layout resource into itself and caching its icon, title,
 * description, media, ad choices, call-to-action and loading views by id. The layout comes from
 * the adLayout styleable attribute and defaults to ad_native_layout_normal. Every constructor
 * reads that attribute and then inflates. onDestroy empties the layout and drops the cached
 * references, and reset calls onDestroy and then inflates the same resource again. adjustSize
 * sizes the media view to the measured width at a 1.91:1 ratio.
 */
package com.dorritix.applocker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorritix.applocker.R;

public class FBNativeAdLayout extends RelativeLayout {

  private LoadingView loadingView;

  public interface IOnAdClick {
    void onClick();
  }
  public static final int PP_ICON_POSITION_BOTTOM_LEFT = 0;
  public static final int PP_ICON_POSITION_TOP_LEFT = 1;
  private ViewGroup adchoice;

  private TextView cta;
  private ImageView icon;
  private ImageView mediaView;
  private TextView title;
  private TextView desc;


  /**
   * Empties the ad choices container before removing all children, then hides the loading view and
   * nulls the cached references. The fields it nulls stay null until init runs again through
   * reset.
   */
  public void onDestroy() {
    if (adchoice != null) {
      this.adchoice.removeAllViews();
      adchoice = null;
    }
    removeAllViews();

    if (this.loadingView != null) {
      loadingView.setVisibility(GONE);
    }

    this.icon = null;
    this.title = null;
    this.desc = null;
    this.cta = null;
    this.loadingView = null;
    this.topLayout = null;
    this.bodyLayout = null;

  }


  /**
   * Layout resource that init inflates. It is read from the adLayout attribute and reused by
   * reset.
   */
  private int layoutType = R.layout.ad_native_layout_normal;

  public FBNativeAdLayout(Context context) {
    super(context);
    init(context, null);
  }

  public FBNativeAdLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public FBNativeAdLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  public FBNativeAdLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    TypedArray a =
        context.obtainStyledAttributes(attrs, R.styleable.FBNativeAdLayout);
    // The one-argument constructor passes null attributes, so it gets the default normal layout.
    layoutType = a.getResourceId(R.styleable.FBNativeAdLayout_adLayout,
        R.layout.ad_native_layout_normal);
    a.recycle();
    init();
  }

  private void init() {

    // Attaches to this view, so onDestroy's removeAllViews undoes it. A lookup below yields null
    // if the chosen layout lacks that id, which is why the loading view is checked before use.
    LayoutInflater.from(getContext()).inflate(layoutType, this, true);
    topLayout = findViewById(R.id.ll_ad_top);
    bodyLayout = findViewById(R.id.fl_ad_body);
    this.icon = findViewById(R.id.iv_ad_icon);
    this.title = findViewById(R.id.tv_ad_title);
    this.desc = findViewById(R.id.tv_ad_detail);
    this.mediaView = findViewById(R.id.alpha_ad_media_view);
    this.adchoice = findViewById(R.id.ad_choices_container);
    this.cta = findViewById(R.id.tv_ad_action);
    this.loadingView = findViewById(R.id.ad_loading_view);
    if(this.loadingView!=null) {
      loadingView .setVisibility(VISIBLE);
    }
  }

  /**
   * onDestroy must run first, or a second copy of the layout would be added beside the first.
   */
  public void reset(){
    onDestroy();
    init();

  }

  private View topLayout;
  private View bodyLayout;

  /**
   * Reads getMeasuredWidth, so it only gives a real size after measurement. Before that the width
   * is 0.
   */
  protected void adjustSize() {
    int measuredWidth = getMeasuredWidth();
    // The cast assumes the media view's parent is a FrameLayout. Example: a measured width of 1080
    // gives a height of (int)(1080 / 1.91) = 565.
    if (mediaView != null && layoutType != R.layout.ad_native_layout_ten) {
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mediaView.getLayoutParams();
      if (lp == null) {
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
      }
      lp.width = measuredWidth;
      lp.gravity = Gravity.CENTER_HORIZONTAL;
      Log.i("NativeAdView", "onMeasure width:" + lp.width);
      lp.height = (int) (getMeasuredWidth() / 1.91f);

      mediaView.setLayoutParams(lp);

    }

  }

  public void loadAd(View view) {

  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }


  public void setLoading() {
    loadingView.setVisibility(VISIBLE);
  }
}
