// Stand-in for the Facebook SDK's com.facebook.share.Sharer and its Result.
package com.facebook.share;

public interface Sharer {
    /**
     * Unlike the SDK's Sharer.Result, this one has no getPostId, so the post id cannot be read
     * back.
     */
    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }
    }
}
