package app.setup;

import app.providers.DefaultProvider;

/**
 * Start-up settings: the provider to use and whether it is enabled.
 */
public class SetupConfig {

    public static class Builder {
        private DefaultProvider provider;
        private boolean enabled;

        public Builder setProvider(DefaultProvider provider) {
            this.provider = provider;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }

}
