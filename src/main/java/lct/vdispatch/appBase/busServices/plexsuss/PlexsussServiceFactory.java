/*
 * Builds a Retrofit client for PlexussService in which every request passes through one
 * interceptor. That interceptor adds JSON and no-cache headers, plus whatever identity fields the
 * given principal carries. Bodies go through the Gson instance from GsonFactory, and paths resolve
 * against the company base URL. Each call builds a new OkHttpClient.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.text.TextUtils;

import java.io.IOException;

import lct.vdispatch.appBase.CompanyConfig;
import lct.vdispatch.appBase.busServices.GsonFactory;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PlexsussServiceFactory {
	public static PlexussService create(final Principal principal) {
		final Interceptor interceptor = new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request request = chain.request();
				Request.Builder builder = request.newBuilder()
					.header("Content-type", "application/json")
					.header("Cache-control", "no-cache");
				// The principal's fields are read on each request, not when create runs. A null
				// principal yields only the two fixed headers. Empty strings and a zero user_id
				// are left out rather than sent blank.
				if (principal != null) {
					if (!TextUtils.isEmpty(principal.device_id))
						builder = builder.header("device_id", principal.device_id);
					if (!TextUtils.isEmpty(principal.access_token))
						builder = builder.header("access_token", principal.access_token);
					if (principal.user_id != 0L)
						builder = builder.header("user_id", String.valueOf(principal.user_id));
					if (!TextUtils.isEmpty(principal.client_id))
						builder = builder.header("client_id", principal.client_id);
				}
				request = builder.build();
				return chain.proceed(request);
			}
		};

		final Retrofit retrofit = new Retrofit.Builder()
			.baseUrl(CompanyConfig.BASE_URL_COMPANY)
			.addConverterFactory(GsonConverterFactory.create(GsonFactory.create()))
			.client(new OkHttpClient.Builder()
				.addInterceptor(interceptor)
				.build())
			.build();
		return retrofit.create(PlexussService.class);
	}
}
