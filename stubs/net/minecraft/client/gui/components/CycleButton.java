/*
 * Stand-in for the host's net.minecraft.client.gui.components.CycleButton: only the members the mod calls.
 */
package net.minecraft.client.gui.components;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final Function<T, Tooltip> tooltipSupplier;
    private final boolean displayOnlyValue;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index, T value,
                Function<T, Component> valueStringifier, Function<T, Tooltip> tooltipSupplier, boolean displayOnlyValue,
                OnValueChange<T> onValueChange) {
        super(x, y, width, height, Component.empty());
        this.name = name;
        this.values = values;
        this.index = index;
        this.valueStringifier = valueStringifier;
        this.tooltipSupplier = tooltipSupplier;
        this.displayOnlyValue = displayOnlyValue;
        this.onValueChange = onValueChange;
        updateValue(value);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) { return new Builder<>(valueStringifier); }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return new Builder<Boolean>(b -> b ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF)
                .withValues(Boolean.TRUE, Boolean.FALSE).withInitialValue(initialValue);
    }

    /**
     * Each press steps one value forward and wraps at the end; the host steps backward instead
     * when Shift is held.
     */
    @Override
    public void onPress() {
        index = Math.floorMod(index + 1, values.size());
        updateValue(values.get(index));
        onValueChange.onValueChange(this, value);
    }

    private void updateValue(T next) {
        value = next;
        Component shown = valueStringifier.apply(next);
        // The name and value are joined with a literal colon here, while the host builds this
        // label from a translatable name-value pattern.
        setMessage(displayOnlyValue ? shown : Component.empty().append(name).append(": ").append(shown));
        setTooltip(tooltipSupplier.apply(next));
    }

    public T getValue() { return value; }

    public void setValue(T next) {
        int at = values.indexOf(next);
        if (at >= 0) index = at;
        updateValue(next);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private Function<T, Tooltip> tooltipSupplier = value -> null;
        private List<T> values = List.of();
        private T initialValue;
        private boolean displayOnlyValue;

        public Builder(Function<T, Component> valueStringifier) { this.valueStringifier = valueStringifier; }

        public Builder<T> withValues(Collection<T> values) { this.values = List.copyOf(values); return this; }
        @SafeVarargs
        public final Builder<T> withValues(T... values) { return withValues(Arrays.asList(values)); }
        public Builder<T> withInitialValue(T initialValue) { this.initialValue = initialValue; return this; }
        public Builder<T> withTooltip(Function<T, Tooltip> tooltipSupplier) { this.tooltipSupplier = tooltipSupplier; return this; }
        public Builder<T> displayOnlyValue() { this.displayOnlyValue = true; return this; }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            if (values.isEmpty()) throw new IllegalStateException("No values for cycle button");
            T value = initialValue != null ? initialValue : values.get(0);
            return new CycleButton<>(x, y, width, height, name, values, Math.max(0, values.indexOf(value)), value,
                    valueStringifier, tooltipSupplier, displayOnlyValue, onValueChange);
        }
    }
}
