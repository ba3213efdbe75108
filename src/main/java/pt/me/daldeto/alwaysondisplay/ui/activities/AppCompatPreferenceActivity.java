package pt.me.daldeto.alwaysondisplay.ui.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity
{

    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        getDelegate().h();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getDelegate().b(savedInstanceState);
    }

    public ActionBar getSupportActionBar()
    {
        return getDelegate().a();
    }


    @Override
    public MenuInflater getMenuInflater()
    {
        return getDelegate().b();
    }

    @Override
    public void setContentView(int layoutResID)
    {
        getDelegate().b(layoutResID);
    }

    @Override
    public void setContentView(View view)
    {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().a(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().b(view, params);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        getDelegate().e();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        getDelegate().d();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getDelegate().g();
    }

    @Override
    public void invalidateOptionsMenu()
    {
        getDelegate().f();
    }

    private AppCompatDelegate getDelegate()
    {
        if (delegate == null)
        {
            delegate = AppCompatDelegate.a(this, null);
        }
        return delegate;
    }
}
