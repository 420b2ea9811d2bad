/*
 * Makes a LinearLayout act as a single-choice group for RadioButtons nested at any depth.
 * getRadioButtons walks a child's subtree. When a child is added, addView records any pre-checked
 * button as the selection. The hierarchy listener then gives each button an id and attaches one
 * shared CheckedChangeListener, and removes it again when the child leaves. That listener unchecks
 * the previous button and reports the new id through CheckedListener. The updating flag marks
 * changes made by this class itself, so the callbacks they trigger return early.
 */
package com.dormenix.wifi_camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

public class MyRadioGroup extends LinearLayout {
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private HierarchyListener hierarchyListener;
    /**
     * -1 means nothing is selected; getCheckedRadioButtonId returns this value as it is.
     */
    private int checkedId=-1;
    /**
     * True while this class toggles buttons itself, so the shared listener ignores the callbacks
     * that result.
     */
    private boolean updating=false;
    private CheckedListener checkedListener;
    /**
     * Depth-first: returns the view itself if it is a RadioButton, otherwise every RadioButton
     * under it in child order. Other views give an empty list, never null.
     */
    private List<RadioButton> getRadioButtons(View v) {
        List<RadioButton> rbList=new ArrayList<>();
        if (v instanceof RadioButton) {
            rbList.add((RadioButton) v);
        } else if (v instanceof ViewGroup) {
            int childCount=((ViewGroup) v).getChildCount();
            for (int i=0; i < childCount; i++) {
                rbList.addAll(getRadioButtons(((ViewGroup) v).getChildAt(i)));
            }
        }
        return rbList;
    }
    
    private void initListeners() {
        checkedChangeListener=new CheckedChangeListener();
        hierarchyListener=new HierarchyListener();
        // Calls the super setter because the overridden setOnHierarchyChangeListener only stores a
        // delegate and needs hierarchyListener to exist. Both constructors run this before any
        // child is added.
        super.setOnHierarchyChangeListener(hierarchyListener);
    }
    
    private void setButtonChecked(int viewId, boolean checked) {
        // Ids that are not found, or that are not RadioButtons, are ignored; findViewById searches
        // only views already under this group.
        View v=findViewById(viewId);
        if (v != null && v instanceof RadioButton) {
            ((RadioButton) v).setChecked(checked);
        }
    }
    
    /**
     * Every selection change that must notify the CheckedListener goes through here, while
     * setCheckWithoutNotif writes checkedId directly.
     */
    private void setCheckedId(int id) {
        this.checkedId=id;
        if (checkedListener != null) checkedListener.onRadioChecked(this, checkedId);
    }
    
    @Override
    public RadioLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new RadioLayoutParams(getContext(), attrs);
    }
    
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Runs before super.addView, so the hierarchy listener has not yet hooked the new buttons.
        // If one child holds several checked buttons, each in turn becomes checkedId, so the last
        // one wins. The old selection is unchecked with updating set, because its button already
        // carries the shared listener.
        List<RadioButton> rbList=getRadioButtons(child);
        if (rbList != null && rbList.size() > 0) {
            for (RadioButton rb : rbList) {
                if (rb.isChecked()) {
                    // The id is given here, before it is recorded as the selection; the hierarchy
                    // listener then keeps it.
                    if (rb.getId() == View.NO_ID && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        rb.setId(View.generateViewId());
                    updating=true;
                    if (checkedId != -1) {
                        setButtonChecked(checkedId, false);
                    }
                    updating=false;
                    setCheckedId(rb.getId());
                }
            }
        }
        super.addView(child, index, params);
    }
    
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return  p instanceof RadioLayoutParams;
    }
    
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added from code without params get wrap_content in both directions.
        return  new RadioLayoutParams(RadioLayoutParams.WRAP_CONTENT, RadioLayoutParams.WRAP_CONTENT);
    }
    
    public int getCheckedRadioButtonId() {
        return checkedId;
    }
    
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(MyRadioGroup.class.getName());
    }
    
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(MyRadioGroup.class.getName());
    }
    
    
    /**
     * Changes the selection without calling CheckedListener. An id of -1 clears it, and an id
     * equal to the current one does nothing. For checkedId 5 and id 7, button 5 is unchecked and 7
     * checked while updating is true, so the shared listener returns early and no callback fires.
     */
    public void setCheckWithoutNotif(int id) {
        if (id == -1 || id != checkedId) {
            updating=true;
            if (checkedId != -1) {
                setButtonChecked(checkedId, false);
            }
            if (id != -1) {
                setButtonChecked(id, true);
            }
            this.checkedId=id;
            updating=false;
        }
    }
    
    
    public void setOnCheckedChangeListener(CheckedListener listener) {
        checkedListener=listener;
    }
    
    
    
    
    @Override
    public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
        // Keeps the internal listener installed and forwards added and removed events to the given
        // listener through its delegate field.
        hierarchyListener.delegate=listener;
    }
    
    
    
    
    /*
       LayoutParams for LinearLayout in order to support wrap_content as default
    */
    public static class RadioLayoutParams extends LayoutParams {
        
        public RadioLayoutParams(int w, int h) {
            super(w, h);
        }
        
        public RadioLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
        
        
        @Override
        protected void setBaseAttributes(TypedArray array, int widthAttr, int heightAttr) {
            // A missing layout_width or layout_height falls back to wrap_content instead of making
            // the base class throw, so XML children may leave them out.
            if (array.hasValue(widthAttr)) {
                width=array.getLayoutDimension(widthAttr, "layout_width");
            } else {
                width=WRAP_CONTENT;
            }
            
            if (array.hasValue(heightAttr)) {
                height=array.getLayoutDimension(heightAttr, "layout_height");
            } else {
                height=WRAP_CONTENT;
            }
        }
    }
    
    /**
     * The class to hold the checked/unchecked events
     *
     */
    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        
        @Override
        public void onCheckedChanged(CompoundButton btn, boolean checked) {
            // Also fires on unchecks. When the user checks B while A is selected, A is unchecked
            // under updating, so A's own callback returns early; B's id then becomes the selection
            // and is reported.
            if (updating) return;
            updating = true;
            if (checkedId != -1) {
                setButtonChecked(checkedId, false);
            }
            updating = false;
            int id=btn.getId();
            setCheckedId(id);
            
            
            
        }
    }
    
    private class HierarchyListener implements OnHierarchyChangeListener {
        private OnHierarchyChangeListener delegate;
        
        @Override
        @SuppressLint("NewApi")
        public void onChildViewAdded(View parent, View child) {
            // Only direct children of this group are handled. Each nested RadioButton gets an id,
            // which the findViewById-based unchecking relies on, and the shared listener.
            if (parent == MyRadioGroup.this) {
                List<RadioButton> rbList=getRadioButtons(child);
                if (rbList != null && rbList.size() > 0) {
                    for (RadioButton rb : rbList) {
                        if (rb.getId() == View.NO_ID && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                            rb.setId(View.generateViewId());
                        rb.setOnCheckedChangeListener(checkedChangeListener);
                    }
                }
            }
            
            if (delegate != null) {
                delegate.onChildViewAdded(parent, child);
            }
        }
        
        @Override
        public void onChildViewRemoved(View parent, View child) {
            if (parent == MyRadioGroup.this) {
                List<RadioButton> rbList=getRadioButtons(child);
                if (rbList != null && rbList.size() > 0) {
                    for (RadioButton rb : rbList) {
                        // Detaching the listener stops a removed button from changing this group's
                        // selection.
                        rb.setOnCheckedChangeListener(null);
                    }
                }
            }
            if (delegate != null) {
                delegate.onChildViewRemoved(parent, child);
            }
        }
    }
    
    public interface CheckedListener{
        void onRadioChecked(MyRadioGroup rg,int checkedid);
    }
    
    
    public MyRadioGroup(Context context) {
        super(context);
        // Groups created in code default to vertical, while the XML constructor leaves orientation
        // to the layout attributes.
        this.setOrientation(LinearLayout.VERTICAL);
        initListeners();
    }
    
    public MyRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }
}
