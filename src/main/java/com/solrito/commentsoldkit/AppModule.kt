/*
 * Hilt module for the application-wide singleton scope that builds the network stack: one Gson,
 * one Retrofit CSService, and one DataLakeService made from them. Hilt calls each @Singleton
 * provider once for the application component. The base URL from the app config is therefore read
 * only when the service is first created, while the bearer token is read again on every request.
 */
package com.solrito.commentsoldkit

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.modules.events.DataLakeService
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * Any injected Context is the Application, never an Activity, so it outlives every screen.
     */
    @Provides
    fun provideContext(application: Application): Context = application

    @Provides @Singleton
    fun provideGson(): Gson = Gson()

    /** Requests carry the stored jwt, or a guest's guest_jwt, when one is set; callbacks run on the main thread. */
    @Provides @Singleton
    fun provideService(settingsManager: CSSettingsManager, dataStorage: DataStorage, gson: Gson): CSService {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val token = listOf("jwt", "guest_jwt").map { dataStorage.getString(it) }.firstOrNull { it != "notSet" }
            val request = chain.request().newBuilder()
            token?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }.build()
        // Posting callbacks here makes every CSCallback run on the main thread, where views and
        // toasts may be touched.
        val mainThread = Handler(Looper.getMainLooper())
        return Retrofit.Builder()
            .baseUrl(settingsManager.getAppConfig().apiBaseUrl)
            .client(client)
            .callbackExecutor { mainThread.post(it) }
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(CSService::class.java)
    }

    /** One instance holds the analytics session and the captured deep link. */
    @Provides @Singleton
    fun provideDataLakeService(
        context: Context,
        settingsManager: CSSettingsManager,
        serviceManager: CSServiceManager,
        service: CSService,
        dataStorage: DataStorage
    ): DataLakeService = DataLakeService(context, settingsManager, serviceManager, service, dataStorage)
}
