/*
 * Fills a BoughtProductFragment's dataLakeService field with a value taken from the held provider
 * each time injectMembers runs.
 */
package com.solrito.commentsoldkit.modules.livesale.views.fragments;

import com.solrito.commentsoldkit.modules.events.DataLakeService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BoughtProductFragment_MembersInjector implements MembersInjector<BoughtProductFragment> {
  private final Provider<DataLakeService> dataLakeServiceProvider;

  public BoughtProductFragment_MembersInjector(Provider<DataLakeService> dataLakeServiceProvider) {
    this.dataLakeServiceProvider = dataLakeServiceProvider;
  }

  public static MembersInjector<BoughtProductFragment> create(
      Provider<DataLakeService> dataLakeServiceProvider) {
    return new BoughtProductFragment_MembersInjector(dataLakeServiceProvider);
  }

  @Override
  public void injectMembers(BoughtProductFragment instance) {
    // The provider is queried on every call, so whether fragments share one service depends on how
    // that provider is scoped.
    injectDataLakeService(instance, dataLakeServiceProvider.get());
  }

  public static void injectDataLakeService(BoughtProductFragment instance,
      DataLakeService dataLakeService) {
    // The field is written directly from another class, so it cannot be private; this static form
    // also lets a caller inject an already built service without a provider.
    instance.dataLakeService = dataLakeService;
  }
}
