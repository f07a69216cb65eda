/*
 * Inflates the article list layout and keeps its ListView; Article pairs a title with a link, and
 * GetAllArticles takes an app key as its first parameter.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;

public class ArticleListFragment extends Fragment {
	View mainView;
	ListView lvArticle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater
				.inflate(R.layout.article_list_fragment, container, false);
		lvArticle = (ListView) mainView.findViewById(R.id.lv_article);
		return mainView;
	}

	class Article {
		public String title;
		public String link;
	}

	class GetAllArticles extends AsyncTask<String, Void, CommandResponse> {

		@Override
		protected CommandResponse doInBackground(String... params) {
			// execute must be given at least one argument, or reading params[0] throws
			// ArrayIndexOutOfBoundsException.
			String appKey = params[0];
			return null;
		}

		@Override
		public void onPostExecute(CommandResponse cr) {
			// Only a non-null response marked successful passes this check.
			if (cr != null && cr.success) {

			}
		}
	}
}
