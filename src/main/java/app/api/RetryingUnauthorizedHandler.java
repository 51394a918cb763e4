package app.api;

import android.content.Context;

import com.dalnetia.vtex.models.User;

import app.contracts.ResponseCallback;

/**
 * Turns an unauthorized response into at most one retry per handler instance: it re-saves the
 * signed-in user, calls onRetry on success and onRetryExhausted otherwise.
 */
public abstract class RetryingUnauthorizedHandler<T> implements ResponseCallback<T> {
   private final Context appContext;
   private int failureCount = 0;
   private int maxRetries = 1;

   public RetryingUnauthorizedHandler(Context appContext) {
      this.appContext = appContext;
   }

   /**
    * On the first successful save, failureCount 0 is below 1, so it becomes 1 and onRetry runs. A
    * later unauthorized call, or a false save result, ends in onRetryExhausted.
    */
   private void handleSaveResult(Boolean saved) {
      if (saved) {
         int count = this.failureCount;
         if (count < this.maxRetries) {
            this.failureCount = count + 1;
            this.onRetry();
            return;
         }
      }

      this.onRetryExhausted();
   }

   @Override
   public void onUnauthorized() {
      User user = User.getInstance(this.appContext);
      if (AppUtils.isBlank(user.getSignInToken())) {
         this.onRetryExhausted();
      } else {
         user.save(this.appContext, saved -> this.handleSaveResult(saved));
      }

   }

   protected abstract void onRetry();

   protected abstract void onRetryExhausted();
}
