/*
 * Adapts Android's three-callback text watcher to a single consumer that receives the full text
 * after each change.
 */
package core.wireless.control;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.core.util.Consumer;

/** Hands each edited text to a consumer. */
public class TextWatcherAdapter implements TextWatcher {
    private final Consumer<String> consumer;

    public TextWatcherAdapter(Consumer<String> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Passes the whole text, not the changed part, once each edit is applied.
        consumer.accept(s.toString());
    }
}
