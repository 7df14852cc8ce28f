// Stand-in for the Pokkt SDK: video campaign callbacks.
package com.app.pokktsdk.delegates;

import com.app.pokktsdk.model.VideoResponse;

public interface VideoCampaignDelegate {
    void onDownloadCompleted(float vc);

    void onDownloadFailed(String reason);

    void onVideoDisplayed();

    void onVideoSkipped();

    void onVideoCompleted();

    void onVideoGratified(VideoResponse response);

    void onVideoClosed(boolean backPressed);
}
