/*
 * Holds the settings that control accessibility exposure for page views: on/off flags for
 * TalkBack, keyboard navigation and each content kind, an optional label provider and action
 * handler, and an ordered list of node providers. Instances are made only through the nested
 * Builder, either fresh from newBuilder or seeded from an existing config by toBuilder. build
 * copies the builder's state, so later builder calls do not change a built config. The label
 * provider and action handler getters are package-private, so only this package reads them.
 */
package com.bririzo.ui.reader.accessibility;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bririzo.ui.reader.accessibility.provider.IAccessibilityNodeProvider;
import com.bririzo.ui.reader.accessibility.strategy.AccessibilityActionHandler;
import com.bririzo.ui.reader.accessibility.strategy.AccessibilityLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Accessibility configuration for page views.
 */
public final class CPDFAccessibilityConfig {

    /**
     * Flags as set on the builder; only exposeText defaults to true, and all others default to
     * false.
     */
    private final boolean talkBackEnabled;
    private final boolean keyboardNavigationEnabled;
    private final boolean exposeText;
    private final boolean exposeLinks;
    private final boolean exposeAnnotations;
    private final boolean exposeFormFields;
    private final boolean exposeSignatureFields;
    private final AccessibilityLabelProvider labelProvider;
    private final AccessibilityActionHandler actionHandler;
    /**
     * Unmodifiable copy of the builder list in insertion order; getNodeProviders returns it
     * directly, and attempts to change it throw.
     */
    private final List<IAccessibilityNodeProvider> nodeProviders;

    private CPDFAccessibilityConfig(Builder builder) {
        this.talkBackEnabled = builder.talkBackEnabled;
        this.keyboardNavigationEnabled = builder.keyboardNavigationEnabled;
        this.exposeText = builder.exposeText;
        this.exposeLinks = builder.exposeLinks;
        this.exposeAnnotations = builder.exposeAnnotations;
        this.exposeFormFields = builder.exposeFormFields;
        this.exposeSignatureFields = builder.exposeSignatureFields;
        this.labelProvider = builder.labelProvider;
        this.actionHandler = builder.actionHandler;
        // Copying before wrapping means a builder reused after build cannot add providers to this
        // config.
        this.nodeProviders = Collections.unmodifiableList(new ArrayList<>(builder.nodeProviders));
    }

    /**
     * Creates a config with the default settings.
     */
    @NonNull
    public static CPDFAccessibilityConfig defaultConfig() {
        // Equivalent to a fresh builder: text exposed, everything else off, and no providers or
        // handler.
        return newBuilder().build();
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public Builder toBuilder() {
        // The returned builder starts with this config's values; changing it leaves this config
        // untouched.
        return new Builder(this);
    }

    public boolean isTalkBackEnabled() {
        return talkBackEnabled;
    }

    public boolean isKeyboardNavigationEnabled() {
        return keyboardNavigationEnabled;
    }

    public boolean isExposeText() {
        return exposeText;
    }

    public boolean isExposeLinks() {
        return exposeLinks;
    }

    public boolean isExposeAnnotations() {
        return exposeAnnotations;
    }

    public boolean isExposeFormFields() {
        return exposeFormFields;
    }

    public boolean isExposeSignatureFields() {
        return exposeSignatureFields;
    }

    @Nullable
    AccessibilityLabelProvider getLabelProvider() {
        return labelProvider;
    }

    @Nullable
    AccessibilityActionHandler getActionHandler() {
        return actionHandler;
    }

    @NonNull
    public List<IAccessibilityNodeProvider> getNodeProviders() {
        return nodeProviders;
    }

    /**
     * Mutable builder for {@link CPDFAccessibilityConfig}.
     */
    public static final class Builder {
        private boolean talkBackEnabled;
        private boolean keyboardNavigationEnabled;
        private boolean exposeText = true;
        private boolean exposeLinks;
        private boolean exposeAnnotations;
        private boolean exposeFormFields;
        private boolean exposeSignatureFields;
        private AccessibilityLabelProvider labelProvider;
        private AccessibilityActionHandler actionHandler;
        /**
         * Mutable working list; build and toBuilder each take their own copy, so the list is never
         * shared between a builder and a config.
         */
        private List<IAccessibilityNodeProvider> nodeProviders = new ArrayList<>();

        private Builder() {
        }

        private Builder(CPDFAccessibilityConfig source) {
            this.talkBackEnabled = source.talkBackEnabled;
            this.keyboardNavigationEnabled = source.keyboardNavigationEnabled;
            this.exposeText = source.exposeText;
            this.exposeLinks = source.exposeLinks;
            this.exposeAnnotations = source.exposeAnnotations;
            this.exposeFormFields = source.exposeFormFields;
            this.exposeSignatureFields = source.exposeSignatureFields;
            // The provider and handler are shared by reference with the source config, not copied.
            this.labelProvider = source.labelProvider;
            this.actionHandler = source.actionHandler;
            // Copy the list, since the source's list is unmodifiable and add would throw on it.
            this.nodeProviders = new ArrayList<>(source.nodeProviders);
        }

        @NonNull
        public Builder setTalkBackEnabled(boolean talkBackEnabled) {
            this.talkBackEnabled = talkBackEnabled;
            return this;
        }

        @NonNull
        public Builder setKeyboardNavigationEnabled(boolean keyboardNavigationEnabled) {
            this.keyboardNavigationEnabled = keyboardNavigationEnabled;
            return this;
        }

        @NonNull
        public Builder setExposeText(boolean exposeText) {
            this.exposeText = exposeText;
            return this;
        }

        @NonNull
        public Builder setExposeLinks(boolean exposeLinks) {
            this.exposeLinks = exposeLinks;
            return this;
        }

        @NonNull
        public Builder setExposeAnnotations(boolean exposeAnnotations) {
            this.exposeAnnotations = exposeAnnotations;
            return this;
        }

        @NonNull
        public Builder setExposeFormFields(boolean exposeFormFields) {
            this.exposeFormFields = exposeFormFields;
            return this;
        }

        @NonNull
        public Builder setExposeSignatureFields(boolean exposeSignatureFields) {
            this.exposeSignatureFields = exposeSignatureFields;
            return this;
        }

        @NonNull
        public Builder setLabelProvider(@Nullable AccessibilityLabelProvider labelProvider) {
            this.labelProvider = labelProvider;
            return this;
        }

        @NonNull
        public Builder setActionHandler(@Nullable AccessibilityActionHandler actionHandler) {
            this.actionHandler = actionHandler;
            return this;
        }

        @NonNull
        public Builder setNodeProviders(@Nullable List<IAccessibilityNodeProvider> nodeProviders) {
            // Null clears the list; otherwise the argument is copied, so later changes to the
            // caller's list have no effect. Null entries inside it are kept, unlike with
            // addNodeProvider.
            this.nodeProviders = nodeProviders == null ? new ArrayList<>() : new ArrayList<>(nodeProviders);
            return this;
        }

        @NonNull
        public Builder addNodeProvider(@Nullable IAccessibilityNodeProvider nodeProvider) {
            // Null providers are skipped silently; a provider added twice appears twice in the
            // built list.
            if (nodeProvider != null) {
                this.nodeProviders.add(nodeProvider);
            }
            return this;
        }

        @NonNull
        public CPDFAccessibilityConfig build() {
            // Can be called repeatedly; each call yields an independent config reflecting the
            // builder's state at that moment.
            return new CPDFAccessibilityConfig(this);
        }
    }
}
