package com.ixvavik.mobile.android.mobileportal.login;

import com.ixvavik.mobile.android.mobileportal.ApplicationModule;
import com.ixvavik.mobile.android.mobileportal.interactors.LoginInteractor;

import dagger.Module;
import dagger.Provides;

/**
 * Dagger module of the login screen: the screen is the LoginView, and the presenter joins it to
 * the LoginInteractor of the application graph.
 */
@Module(injects = LoginAct.class, addsTo = ApplicationModule.class, complete = false, library = true)
public class LoginModule {

	private LoginView mLoginView;

	public LoginModule(LoginView loginView) {
		mLoginView = loginView;
	}

	@Provides
	public LoginView provideView() {
		return mLoginView;
	}

	@Provides
	public LoginPresenter providePresenter(LoginView loginView, LoginInteractor loginInteractor) {
		return new LoginPresenterImpl(loginView, loginInteractor);
	}
}
