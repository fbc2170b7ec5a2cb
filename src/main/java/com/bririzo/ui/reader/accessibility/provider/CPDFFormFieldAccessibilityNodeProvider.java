/*
 * Turns the interactive form widgets of one page into FORM_FIELD accessibility nodes when the
 * config exposes form fields. buildNodes walks the page's annotations and keeps CPDFWidget
 * instances of the six supported widget types, leaving out signature widgets. It maps each widget
 * rect to node bounds and drops empty ones. The remaining widgets go to the build helpers for id,
 * label, value, state text and actions. The helpers read only the widget and, for localized
 * strings, the page view's Android context, and no state is kept between calls. joinParts merges
 * several state or selection strings into one.
 */
package com.bririzo.ui.reader.accessibility.provider;

import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.annotation.form.CPDFComboboxWidget;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.annotation.form.CPDFWidgetItem;
import com.bririzo.core.annotation.form.CPDFWidgetItems;
import com.bririzo.ui.R;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.accessibility.AccessibilityBuildContext;
import com.bririzo.ui.reader.accessibility.AccessibilityNodeAction;
import com.bririzo.ui.reader.accessibility.AccessibilityNodeRole;
import com.bririzo.ui.reader.accessibility.AccessibilityNodeSupport;
import com.bririzo.ui.reader.accessibility.AccessibilitySemanticNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CPDFFormFieldAccessibilityNodeProvider implements IAccessibilityNodeProvider {

    /**
     * True only for FORM_FIELD, the role every node built here carries.
     */
    public static boolean supportsRole(AccessibilityNodeRole role) {
        return role == AccessibilityNodeRole.FORM_FIELD;
    }

    /**
     * A missing context or config counts as disabled, so nodes are built only when
     * isExposeFormFields is set.
     */
    @Override
    public boolean isEnabled(AccessibilityBuildContext context) {
        return context != null && context.getConfig() != null && context.getConfig().isExposeFormFields();
    }

    /**
     * Nodes follow the page's annotation order. An immutable empty list comes back when the page
     * view, context, page or annotation list is missing or empty.
     */
    @Override
    public List<AccessibilitySemanticNode> buildNodes(
            CPDFPageView pageView,
            AccessibilityBuildContext context
    ) {
        if (pageView == null || context == null || context.getPage() == null) {
            return Collections.emptyList();
        }

        List<CPDFAnnotation> annotations = context.getPage().getAnnotations();
        if (annotations == null || annotations.isEmpty()) {
            return Collections.emptyList();
        }

        List<AccessibilitySemanticNode> result = new ArrayList<>();
        for (CPDFAnnotation annotation : annotations) {
            if (!(annotation instanceof CPDFWidget)) {
                continue;
            }
            // Signature widgets are left out here. CPDFSignatureAccessibilityNodeProvider exposes
            // them with the SIGNATURE role instead.
            if (annotation instanceof CPDFSignatureWidget) {
                continue;
            }
            CPDFWidget widget = (CPDFWidget) annotation;
            if (!supportsWidget(widget)) {
                continue;
            }

            // The widget rect is mapped through the shared helper with this context. A result with
            // zero or negative width or height has no area and gets no node.
            Rect bounds = AccessibilityNodeSupport.toNodeBounds(context, widget.getRect());
            if (bounds.isEmpty()) {
                continue;
            }

            // Each node gets an id such as form-3 for widget index 3, the context's page index,
            // and float bounds copied from the integer rect.
            result.add(
                    new AccessibilitySemanticNode(
                            buildNodeId(widget),
                            context.getPageIndex(),
                            AccessibilityNodeRole.FORM_FIELD,
                            new RectF(bounds),
                            buildLabel(pageView, widget),
                            buildValue(widget),
                            buildStateDescription(pageView, widget),
                            buildActions(widget)
                    )
            );
        }
        return result;
    }

    /**
     * Whitelist of the six widget types given the FORM_FIELD role. Null or any other type returns
     * false.
     */
    private boolean supportsWidget(CPDFWidget widget) {
        if (widget == null) {
            return false;
        }
        switch (widget.getWidgetType()) {
            case Widget_PushButton:
            case Widget_CheckBox:
            case Widget_RadioButton:
            case Widget_TextField:
            case Widget_ComboBox:
            case Widget_ListBox:
                return true;
            default:
                return false;
        }
    }

    /**
     * The id is the prefix form- plus the widget index, so index 7 gives form-7.
     */
    private String buildNodeId(CPDFWidget widget) {
        return "form-" + (widget == null ? -1 : widget.index);
    }

    /**
     * Candidates go to firstNonEmpty in the order title, name, field name. When it yields null,
     * the localized generic form-field label is read through the page view cast to an Android
     * View.
     */
    private CharSequence buildLabel(CPDFPageView pageView, CPDFWidget widget) {
        CharSequence label = AccessibilityNodeSupport.firstNonEmpty(
                widget == null ? null : widget.getTitle(),
                widget == null ? null : widget.getName(),
                widget == null ? null : widget.getFieldName()
        );
        if (label != null) {
            return label;
        }
        return ((View) pageView).getContext().getString(R.string.accessibility_form_field_label);
    }

    /**
     * The value depends on the widget class: text-field contents, selected option texts for item
     * lists, nothing for check boxes and radio buttons, and a title-based fallback for push
     * buttons.
     */
    private CharSequence buildValue(CPDFWidget widget) {
        if (widget instanceof CPDFTextWidget) {
            CPDFTextWidget field = (CPDFTextWidget) widget;
            // Password fields report no value, so their content is not read out.
            // buildStateDescription still marks them as password.
            if (field.isPassword()) {
                return null;
            }
            return emptyToNull(field.getText());
        }
        if (widget instanceof CPDFWidgetItems) {
            return buildSelectedValue((CPDFWidgetItems) widget);
        }
        // The checked state is reported through the state description instead of the value.
        if (widget instanceof CPDFCheckboxWidget || widget instanceof CPDFRadiobuttonWidget) {
            return null;
        }
        // Push buttons use the same title, name and field name candidates as the label but without
        // the default string, so the value can be null.
        if (widget.getWidgetType() == CPDFWidget.WidgetType.Widget_PushButton) {
            return AccessibilityNodeSupport.firstNonEmpty(
                    widget.getTitle(),
                    widget.getName(),
                    widget.getFieldName()
            );
        }
        return null;
    }

    /**
     * Collects localized state strings per widget type and joins them with joinParts. A checked,
     * read-only check box yields the checked and read-only strings separated by a comma and a
     * space. An enabled push button yields null.
     */
    private CharSequence buildStateDescription(CPDFPageView pageView, CPDFWidget widget) {
        List<CharSequence> parts = new ArrayList<>();
        boolean readOnly = widget != null && widget.isReadOnly();

        switch (widget.getWidgetType()) {
            case Widget_PushButton:
                if (readOnly) {
                    parts.add(((View) pageView).getContext().getString(R.string.accessibility_state_read_only));
                }
                break;
            case Widget_CheckBox:
                parts.add(((View) pageView).getContext()
                        .getString(((CPDFCheckboxWidget) widget).isChecked()
                                ? R.string.accessibility_state_checked
                                : R.string.accessibility_state_unchecked));
                if (readOnly) {
                    parts.add(((View) pageView).getContext().getString(R.string.accessibility_state_read_only));
                }
                break;
            case Widget_RadioButton:
                parts.add(((View) pageView).getContext()
                        .getString(((CPDFRadiobuttonWidget) widget).isChecked()
                                ? R.string.accessibility_state_checked
                                : R.string.accessibility_state_unchecked));
                if (readOnly) {
                    parts.add(((View) pageView).getContext().getString(R.string.accessibility_state_read_only));
                }
                break;
            // Text fields get exactly one of read-only or editable first. The password, multiline
            // and date flags follow in that order when set.
            case Widget_TextField:
                parts.add(((View) pageView).getContext()
                        .getString(readOnly
                                ? R.string.accessibility_state_read_only
                                : R.string.accessibility_state_editable));
                CPDFTextWidget textWidget = (CPDFTextWidget) widget;
                if (textWidget.isPassword()) {
                    parts.add(((View) pageView).getContext().getString(R.string.accessibility_state_password));
                }
                if (textWidget.isMultiLine()) {
                    parts.add(((View) pageView).getContext().getString(R.string.accessibility_state_multiline));
                }
                if (textWidget.getTextFieldSpecial() == CPDFTextWidget.TextFiledSpecial.TextField_Date) {
                    parts.add(((View) pageView).getContext().getString(R.string.accessibility_state_date));
                }
                break;
            // For combo boxes read-only takes precedence: an editable combo box that is read-only
            // is described only as read-only.
            case Widget_ComboBox:
                if (readOnly) {
                    parts.add(((View) pageView).getContext().getString(R.string.accessibility_state_read_only));
                } else if (((CPDFComboboxWidget) widget).isEditable()) {
                    parts.add(((View) pageView).getContext().getString(R.string.accessibility_state_editable));
                }
                break;
            case Widget_ListBox:
                if (readOnly) {
                    parts.add(((View) pageView).getContext().getString(R.string.accessibility_state_read_only));
                }
                break;
            default:
                break;
        }
        return joinParts(parts);
    }

    /**
     * Read-only widgets expose no actions, though their state is still described. Otherwise each
     * supported type maps to a single action.
     */
    private List<AccessibilityNodeAction> buildActions(CPDFWidget widget) {
        if (widget == null || widget.isReadOnly()) {
            return Collections.emptyList();
        }
        switch (widget.getWidgetType()) {
            case Widget_PushButton:
                return Collections.singletonList(AccessibilityNodeAction.ACTIVATE);
            case Widget_CheckBox:
            case Widget_RadioButton:
                return Collections.singletonList(AccessibilityNodeAction.TOGGLE);
            case Widget_TextField:
            case Widget_ComboBox:
            case Widget_ListBox:
                return Collections.singletonList(AccessibilityNodeAction.EDIT_VALUE);
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Maps selected indexes to option texts in selection order and joins them. With selected {0,
     * 5} over three options, only option 0's text is kept and returned as is.
     */
    private CharSequence buildSelectedValue(CPDFWidgetItems widget) {
        if (widget == null) {
            return null;
        }
        int[] selected = widget.getSelectedIndexes();
        CPDFWidgetItem[] options = widget.getOptions();
        if (selected == null || selected.length == 0 || options == null || options.length == 0) {
            return null;
        }
        List<CharSequence> parts = new ArrayList<>();
        for (int index : selected) {
            // Out-of-range indexes, null options and empty texts are skipped, so a selection where
            // none survive returns null.
            if (index < 0 || index >= options.length || options[index] == null || TextUtils.isEmpty(options[index].text)) {
                continue;
            }
            parts.add(options[index].text);
        }
        return joinParts(parts);
    }

    /**
     * Null or empty input yields null. A single part is returned unchanged and keeps its own
     * CharSequence type. Two or more parts become one String such as "A, B, C".
     */
    private CharSequence joinParts(List<CharSequence> parts) {
        if (parts == null || parts.isEmpty()) {
            return null;
        }
        if (parts.size() == 1) {
            return parts.get(0);
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < parts.size(); index++) {
            if (index > 0) {
                builder.append(", ");
            }
            builder.append(parts.get(index));
        }
        return builder.toString();
    }

    /**
     * TextUtils.isEmpty treats both null and zero-length text as empty, so either one returns
     * null.
     */
    private CharSequence emptyToNull(CharSequence value) {
        return TextUtils.isEmpty(value) ? null : value;
    }
}
