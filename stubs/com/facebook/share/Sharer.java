package com.facebook.share;

/**
 * Stand-in for the Facebook SDK's Sharer: Result carries the id of the post that ShareApi made.
 */
public interface Sharer {

    class Result {

        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
