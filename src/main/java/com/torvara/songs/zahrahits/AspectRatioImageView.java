package com.torvara.songs.zahrahits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A subclass of ImageView that sizes itself from the aspect ratio of its drawable.
 *
 * The drivers attribute is a bit mask: 1 lets the width drive the height, 2 lets the
 * height drive the width, and 3 fits the drawable into the available space while keeping
 * its aspect ratio.  Without any driver the view measures like a plain ImageView.
 *
 * An optional reference view (an ancestor with the given id), scaled by the width and
 * height ratios, further caps the space that the image may take.
 */
public class AspectRatioImageView extends ImageView {

  /**
   * Both flags come from the same drivers mask. With both set, the view fits the drawable into the
   * limits; with one set, that side drives the other.
   */
  private final boolean    widthDriven;
  private final boolean    heightDriven;

  private final int        parentViewId;
  private final double     widthRatio;
  private final double     heightRatio;


  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this( context, attrs, 0 );
  }

  @SuppressWarnings("deprecation")
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    //
    // Retrieve the attributes that control how the view will size itself.
    //

    TypedArray a = context.obtainStyledAttributes(
            attrs, R.styleable.AspectRatioImageView, defStyle, 0
    );

    // The drivers attribute holds the bit mask
    widthDriven = (a.getInt(R.styleable.AspectRatioImageView_drivers, 0x00 ) & 0x01) == 0x01;
    // A missing drivers attribute reads as 0, so neither flag is set and onMeasure falls through
    // to the plain ImageView measurement.
    heightDriven = (a.getInt(R.styleable.AspectRatioImageView_drivers, 0x00) & 0x02) == 0x02;

    // -1 means no reference view; onMeasure then skips the ancestor search.
    parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
    // Ratios default to 1.0. The reference view is consulted only when at least one ratio differs
    // from 1.0, so an id with both ratios at 1.0 has no effect.
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f );
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f );

    // Every value is copied into a final field before the TypedArray is recycled.
    a.recycle();
  }


  /*
   * Handle onMeasure() when one or both of the width and height of this view is to be driven
   * by the image drawable's aspect ratio.  Also, if a "reference" view is indicated,
   * then that view's width and height are additionally considered.  However, the
   * bounds of what is allowed are not exceeded.
   */

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int widthMode = MeasureSpec.getMode( widthMeasureSpec );
    int heightMode = MeasureSpec.getMode( heightMeasureSpec );
    int widthSize = MeasureSpec.getSize( widthMeasureSpec );
    int heightSize = MeasureSpec.getSize( heightMeasureSpec );

    final int hPadding = getPaddingLeft() + getPaddingRight();
    final int vPadding = getPaddingTop() + getPaddingBottom();

    // The hard upper limit is the space offered by the parent through the measure specs,
    // minus the padding.
    // ----------------------------------------------------------------------------------------
	double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
	// Save for an UNSPECIFIED side with both drivers, these limits are used whatever the spec
	// mode is, and they go negative when the padding exceeds the offered size.
	double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

    if ( parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0) ) {
      // Find the parent view with the id of the "reference" view.
      View tmpParent = (View) getParent();

      View refView;
      // Walks up the ancestors and stops at the first one whose id matches.
      while ( (refView = tmpParent) != null ) {
        if ( tmpParent.getId() == parentViewId ) {
          ViewGroup.LayoutParams params = tmpParent.getLayoutParams();
          if ( params != null ) {
            double w;
            double h;

              // The reference size is taken from the LayoutParams of the reference view --
              // the absolute dimensions or else the measured dimensions
            if ( params.width > 0 ) {
                w = params.width;
            } else {
                w = refView.getMeasuredWidth();
            }
            // Example: reference width 1000, widthRatio 0.5 and hPadding 20 give refMaxWidth 480.
            double refMaxWidth = (w * widthRatio) - hPadding;

            if ( params.height > 0 ) {
                h = params.height;
            } else {
                h = refView.getMeasuredHeight();
            }
            double refMaxHeight = (h * heightRatio-vPadding);

            // A cap only ever lowers the limit, and only when positive. An unmeasured reference
            // (size 0) leaves the spec limit in force.
            if ( refMaxWidth > 0.0 && maxWidth > refMaxWidth ) {
              maxWidth = refMaxWidth;
            }
            if ( refMaxHeight > 0.0 && maxHeight > refMaxHeight ) {
              maxHeight = refMaxHeight;
            }
          }
          // The search ends at the first matching ancestor, even if that ancestor has no
          // LayoutParams.
          break;
        } // if

        // The walk ends at the root, whose parent is no View.
        tmpParent = refView.getParent() instanceof View ? (View) refView.getParent() : null;
      }
    }

    //
    // Handle the aspect ratio drivers now, starting with the simple case of
    // both drivers being used.  Note that this only applies if the
    // ImageView has an image drawable (src).
    // ---------------------------------------------------------------------

    final Drawable pic = getDrawable();

    if ( pic != null ) {

      if ( widthDriven && heightDriven ) {
        double intrinsicWidth = pic.getIntrinsicWidth();
        double intrinsicHeight = pic.getIntrinsicHeight();

        if ( intrinsicWidth > 0.0 && intrinsicHeight > 0.0 ) {
          // The drivers are BOTH width and height so we just force
          // the size of the view such that it maintains its aspect ratio without
          // violating the constraints indicated by the parameters or the reference view.
          // Find the ratio that needs to be applied to original image size,
          // based on bounds of the "container".
          // ----------------------------------------------------------------

          // A side offered UNSPECIFIED, as in a scrolling container, sets no limit.
          if ( heightMode == MeasureSpec.UNSPECIFIED && widthMode != MeasureSpec.UNSPECIFIED ) {
            maxHeight = Double.MAX_VALUE;
          } else if ( widthMode == MeasureSpec.UNSPECIFIED && heightMode != MeasureSpec.UNSPECIFIED ) {
            maxWidth = Double.MAX_VALUE;
          }
          double resizeBy = Math.min(
                  Math.abs( maxWidth / intrinsicWidth ),
                  Math.abs( maxHeight / intrinsicHeight )
          );
          // The smaller ratio is applied so both sides fit. Example: a 200x100 drawable with
          // limits 400x400 gives min(2, 4) = 2, so 400x200.
          intrinsicWidth *= resizeBy;
          intrinsicHeight *= resizeBy;

          // Padding is added back because the measured size includes it. EXACTLY forces the
          // computed size.
          super.onMeasure(
                  MeasureSpec.makeMeasureSpec( ((int) (intrinsicWidth + 0.5f)) + hPadding, MeasureSpec.EXACTLY ),
                  MeasureSpec.makeMeasureSpec( ((int) (intrinsicHeight + 0.5f)) + vPadding, MeasureSpec.EXACTLY )
          );

        } else {
          // Drawables that report no intrinsic size (-1) are measured like a plain ImageView.
          super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        } // else
      } // if ( widthDriven && heightDriven )
      else if ( widthDriven ) {
        double intrinsicWidth = pic.getIntrinsicWidth();
        if ( intrinsicWidth > 0.0 ) {
          double intrinsicHeight = pic.getIntrinsicHeight();
          // Height follows the full available width. Example: maxWidth 300 with a 600x400 drawable
          // gives 200. The width spec passes through unchanged.
          intrinsicHeight = maxWidth * intrinsicHeight / intrinsicWidth;
          super.onMeasure(
                  widthMeasureSpec,
                  MeasureSpec.makeMeasureSpec( ((int)(intrinsicHeight + 0.5f)) + vPadding, MeasureSpec.EXACTLY)
          );
        } // if
        else {
          super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        } // else
      } // if ( widthDriven )
      else if ( heightDriven ) {
        double intrinsicHeight = pic.getIntrinsicHeight();
        if ( intrinsicHeight > 0.0 ) {
          double intrinsicWidth = pic.getIntrinsicWidth();
          // Width follows the full available height. Example: maxHeight 300 with a 600x400
          // drawable gives 450. The height spec passes through unchanged.
          intrinsicWidth = maxHeight * intrinsicWidth / intrinsicHeight;
          super.onMeasure(
                  MeasureSpec.makeMeasureSpec( ((int)(intrinsicWidth + 0.5f)) + hPadding, MeasureSpec.EXACTLY),
                  heightMeasureSpec
          );
        } // if
        else {
          super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        } // else
      } // if ( heightDriven )
      else {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
      } // else
    } // if image drawable exists
    else {
      super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    } // else no image drawable exists
  }

}
