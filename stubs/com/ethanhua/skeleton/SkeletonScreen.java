/*
 * Stand-in for com.ethanhua.skeleton.SkeletonScreen (Skeleton library): a placeholder shown in
 * place of content that is still loading.
 */
package com.ethanhua.skeleton;

public interface SkeletonScreen {

    void show();

    void hide();
}
