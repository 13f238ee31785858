/*
 * Keeps only a description and a video; the SDK class extends ShareContent and also holds a title.
 */
package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's ShareVideoContent: a video post, its video and its text.
 */
public final class ShareVideoContent {

    private final String contentDescription;
    private final ShareVideo video;

    private ShareVideoContent(Builder builder) {
        contentDescription = builder.contentDescription;
        video = builder.video;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public ShareVideo getVideo() {
        return video;
    }

    public static final class Builder {

        private String contentDescription;
        private ShareVideo video;

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
