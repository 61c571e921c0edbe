/*
 * Holds static one-line forwarding functions, each of which either builds one platform object or
 * calls one getter or setter on its argument and returns the result unchanged. Nothing here keeps
 * state, so the calls can be made in any order and from any caller. Overloads of m are told apart
 * by their parameter types. Where two functions would take the same parameters, the later one gets
 * a numbered name instead.
 */
package androidx.activity

import android.app.NotificationChannel
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.RenderNode
import android.media.ApplicationMediaCapabilities
import android.view.WindowManager
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedDispatcher
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.AppCompatToggleButton

object `ComponentDialog$$ExternalSyntheticApiModelOutline0` {
    /**
     * JvmStatic makes each function a real static method on the class, so Java callers can reach
     * it without going through the object's instance field.
     */
    @JvmStatic
    fun m(s: String?, sequence: CharSequence?, i: Int): NotificationChannel {
        // All three arguments go straight to the NotificationChannel constructor, with no check on
        // the nullable name or description.
        return NotificationChannel(s, sequence, i)
    }

    /**
     * Nine overloads, one for each AppCompat widget type, all read the compound drawable tint
     * list, and a null from the widget is passed back as is.
     */
    @JvmStatic
    fun m(view: AppCompatAutoCompleteTextView): ColorStateList? {
        return view.getCompoundDrawableTintList()
    }

    @JvmStatic
    fun m(button: AppCompatButton): ColorStateList? {
        return button.getCompoundDrawableTintList()
    }

    @JvmStatic
    fun m(box: AppCompatCheckBox): ColorStateList? {
        return box.getCompoundDrawableTintList()
    }

    @JvmStatic
    fun m(view: AppCompatCheckedTextView): ColorStateList? {
        return view.getCompoundDrawableTintList()
    }

    @JvmStatic
    fun m(text: AppCompatEditText): ColorStateList? {
        return text.getCompoundDrawableTintList()
    }

    @JvmStatic
    fun m(view: AppCompatMultiAutoCompleteTextView): ColorStateList? {
        return view.getCompoundDrawableTintList()
    }

    @JvmStatic
    fun m(button: AppCompatRadioButton): ColorStateList? {
        return button.getCompoundDrawableTintList()
    }

    @JvmStatic
    fun m(view: AppCompatTextView): ColorStateList? {
        return view.getCompoundDrawableTintList()
    }

    @JvmStatic
    fun m(button: AppCompatToggleButton): ColorStateList? {
        return button.getCompoundDrawableTintList()
    }

    /**
     * These tint-mode getters take the same parameter as the tint-list overloads above, and the
     * JVM does not allow two methods that differ only in return type, so each one needs its own
     * numbered name.
     */
    @JvmStatic
    fun m_2(view: AppCompatAutoCompleteTextView): PorterDuff.Mode? {
        return view.getCompoundDrawableTintMode()
    }

    @JvmStatic
    fun m_3(button: AppCompatButton): PorterDuff.Mode? {
        return button.getCompoundDrawableTintMode()
    }

    @JvmStatic
    fun m_4(box: AppCompatCheckBox): PorterDuff.Mode? {
        return box.getCompoundDrawableTintMode()
    }

    @JvmStatic
    fun m_5(view: AppCompatCheckedTextView): PorterDuff.Mode? {
        return view.getCompoundDrawableTintMode()
    }

    @JvmStatic
    fun m_6(text: AppCompatEditText): PorterDuff.Mode? {
        return text.getCompoundDrawableTintMode()
    }

    @JvmStatic
    fun m_7(view: AppCompatMultiAutoCompleteTextView): PorterDuff.Mode? {
        return view.getCompoundDrawableTintMode()
    }

    @JvmStatic
    fun m_8(button: AppCompatRadioButton): PorterDuff.Mode? {
        return button.getCompoundDrawableTintMode()
    }

    @JvmStatic
    fun m_9(view: AppCompatTextView): PorterDuff.Mode? {
        return view.getCompoundDrawableTintMode()
    }

    @JvmStatic
    fun m_10(button: AppCompatToggleButton): PorterDuff.Mode? {
        return button.getCompoundDrawableTintMode()
    }

    @JvmStatic
    fun m(s: String?): RenderNode {
        // The string is passed unchanged as the render node's name argument.
        return RenderNode(s)
    }

    @JvmStatic
    fun m(): ApplicationMediaCapabilities.Builder {
        return ApplicationMediaCapabilities.Builder()
    }

    /**
     * Called m_11 because the empty-parameter name m is already used by the Builder factory. The
     * exception is only created and returned, never thrown, so the caller decides whether to throw
     * it.
     */
    @JvmStatic
    fun m_11(): InspectionCompanion.UninitializedPropertyMapException {
        return InspectionCompanion.UninitializedPropertyMapException()
    }

    @JvmStatic
    fun m(dialog: ComponentDialog): OnBackInvokedDispatcher {
        return dialog.getOnBackInvokedDispatcher()
    }

    @JvmStatic
    fun m(configuration: Configuration, colorMode: Int) {
        // Changes the caller's Configuration object in place, and no copy is made.
        configuration.colorMode = colorMode
    }

    @JvmStatic
    fun m(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        // Changes the caller's LayoutParams in place. The new cutout mode is stored only in this
        // object.
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }
}
