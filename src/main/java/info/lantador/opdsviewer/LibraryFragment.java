/*
 * Shows a list of catalog entries read from a tab-separated library file and lets the user browse
 * OPDS feeds starting from them. A tap either opens a feed (from the cache or a fresh fetch),
 * fills in a search template, opens a web page, or offers acquisition links in a popup whose
 * choice is downloaded and then opened in a viewer picked by MIME type. The shown list lives in
 * mEntryList, earlier lists sit on a stack, and parsed feeds are cached by URL. Each fetch and
 * each back step bumps mProcessId, so only the newest fetch can replace the list. Only the root
 * list is edited and written back to the library file.
 */
package info.lantador.opdsviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

/**
 * Implements AsyncTaskCallback so the DownloadTask started in download can hand the saved file
 * name back to onSuccessTask or onFailedTask.
 */
public class LibraryFragment extends Fragment implements AsyncTaskCallback {
	private static final String TAG = "LibraryFragment";
	/**
	 * Separates title, link and optional thumbnail within each line of the library file.
	 */
	private static final String FIELD_SEPARATOR = "\t";
	public static final int REQCODE_EDIT_LIBRARY = 1;
	public static final String LIBRARY_NAME = "library.txt";

	/**
	 * Popup menu items get this base plus their link index, so link 2 has id 1002.
	 */
	public static final int CONTEXT_MENUID_BASE = 1000;

	/**
	 * The list on screen: the root library at the bottom level, or a parsed feed at deeper levels.
	 */
	private List<EntryModel> mEntryList;
	private RecyclerView mRecyclerView;
	/**
	 * Title of the root entry last opened, set only when leaving the root, and shown as the
	 * activity title while exactly one level deep.
	 */
	private String m_catalogName;
	/**
	 * Lists left behind when drilling into feeds, newest on top; an empty stack means the root
	 * library is showing.
	 */
	private Deque<List<EntryModel>> mDeque = new ArrayDeque<List<EntryModel>>();
	/**
	 * Parsed feeds keyed by the URL they were fetched from, so opening the same link again pushes
	 * the cached list without a network call.
	 */
	private HashMap<String, List<EntryModel>> mHashMap = new HashMap<String, List<EntryModel>>();
	/**
	 * Id of the newest fetch; a finishing FetchFeedTask only applies its result if its id still
	 * matches. Example: a fetch starts with id 3, the user goes back, which makes it 4, and the
	 * late result is dropped.
	 */
	protected int mProcessId = 0;

	public static LibraryFragment newInstance() {
		final LibraryFragment fragment = new LibraryFragment();

		final Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
		if (container == null) {
			// We have different layouts, and in one of them this
			// fragment's containing frame doesn't exist. The fragment
			// may still be created from its saved state, but there is
			// no reason to try to create its view hierarchy because it
			// won't be displayed.
			return null;
		}
		final View view = inflater.inflate(R.layout.library_list, container, false);
		mRecyclerView = view.findViewById(R.id.recyclerView);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// Runs after mRecyclerView is set, because loadFromLibrary ends by installing an adapter
		// on it.
		loadFromLibrary();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle icicle) {
		super.onActivityCreated(icicle);
	}

	/**
	 * Rebuilds the root list from the file; if the file is missing the list stays empty. Lines
	 * starting with # and lines with fewer than two fields are skipped, and the link fills both
	 * link arguments of the entry. An exception is logged and the lines read before it are kept.
	 * Example: "Books<TAB>feedurl" yields title Books, link feedurl and no thumbnail.
	 */
	private void loadFromLibrary() {
		mEntryList = new ArrayList<EntryModel>();
		String saveDir = getAppFilesDir();
		String fileName = saveDir + "/" + LIBRARY_NAME;
		try {
			File file = new File(fileName);
			if (file.exists()) {
				InputStream in = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("#"))
						continue;
					String[] token = line.split(FIELD_SEPARATOR);
					if (token.length < 2)
						continue;
					String title = token[0];
					String link = token[1];
					String thumbnail = null;
					if (token.length > 2) {
						thumbnail = token[2];
					}
					mEntryList.add(new EntryModel(title, link, link, null, null, null, thumbnail));
				}
				reader.close();
			}
		} catch (Exception e) {
			Log.e("error", e.toString());
		}
		doSetAdapter();
	}

	/**
	 * Overwrites the file with one line per entry: title, link and thumbnail, each followed by a
	 * tab, with an empty thumbnail written as nothing. String.split drops the trailing empty
	 * fields on reload, so an empty thumbnail comes back as null. Callers pop to the root first,
	 * so the root list is what gets written.
	 */
	private void saveLibrary() {
		String saveDir = getAppFilesDir();
		String fileName = saveDir + "/" + LIBRARY_NAME;
		try {
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(fileName))));
			for (int i = 0; i < mEntryList.size(); ++i) {
				EntryModel entry = mEntryList.get(i);
				String title = entry.title;
				String link = entry.link;
				String thumbnail = entry.thumbnail != null ? entry.thumbnail : "";
				String line = title + FIELD_SEPARATOR + link + FIELD_SEPARATOR + thumbnail + FIELD_SEPARATOR + "\n";
				writer.write(line);
			}
			writer.close();
		} catch (Exception e) {
			Log.e("error", e.toString());
		}
	}

	/**
	 * A new adapter is created on each call so the recycler reflects the current mEntryList. Taps
	 * and long presses go to linkClicked and linkLongClicked with the adapter position.
	 */
	private void doSetAdapter() {
		mRecyclerView.setAdapter(new EntryListAdapter(mEntryList) {

			@Override
			protected void onClicked(View view, int position) {
				super.onClicked(view, position);
				linkClicked(view, position);
			}

			@Override
			protected void onLongClicked(View view, int position) {
				super.onLongClicked(view, position);
				linkLongClicked(view, position);
			}

		});
		// The app name is shown at the root and the catalog name one level down; deeper levels
		// keep whatever title was set last.
		if (mDeque.size() == 0) {
			getActivity().setTitle(R.string.app_name);
		} else if (mDeque.size() == 1) {
			getActivity().setTitle(m_catalogName);
		}
	}

	/**
	 * A single link is handled directly: atom feeds search or navigate, text/html opens a viewer
	 * unless its rel is buy or borrow, and acquisition rels show the popup. Several links always
	 * show the popup. An entry with no links but a plain link, as root library entries are, opens
	 * that catalog.
	 */
	private void linkClicked(View view, int position) {
		final EntryModel entry = mEntryList.get(position);
		if (entry == null)
			return;
		if (entry.links != null && entry.links.size() == 1) {
			final LinkModel link = entry.links.get(0);
			if (link.type.startsWith("application/atom+xml")) {
				if (link.rel != null && link.rel.startsWith("search")) {
					final EditText editText = new EditText(getActivity());
					editText.setSingleLine();
					new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.str_search)).setView(editText)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String query = editText.getText().toString();
									try {
										// The query is URL-encoded before it replaces
										// {searchTerms}, then any remaining brace placeholder is
										// removed. Example: "q={searchTerms}&p={startPage?}" with
										// "a b" becomes "q=a+b&p=".
										query = URLEncoder.encode(query, "UTF-8");
										String url = link.href.replace("{searchTerms}", query);
										url = url.replaceAll("\\{[a-zA-Z0-9:\\?]+\\}", "");

										new FetchFeedTask(LibraryFragment.this.getActivity(), url, ++mProcessId).execute();
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}
							}).show();
				} else {
					// A cached feed is shown at once by pushing the current list; otherwise the
					// fetch pushes it when it completes.
					if (mHashMap.get(link.href) != null) {
						mDeque.push(mEntryList);
						mEntryList = mHashMap.get(link.href);
						doSetAdapter();
					} else {
						new FetchFeedTask(getActivity(), link.href, ++mProcessId).execute();
					}
				}
			} else if (link.type.compareToIgnoreCase("text/html") == 0) {
				if (link.rel != null && (link.rel.compareToIgnoreCase("http://opds-spec.org/acquisition/buy") == 0
						|| link.rel.compareToIgnoreCase("http://opds-spec.org/acquisition/borrow") == 0)) {
					// buy and borrow links are not opened
				} else {
					Uri uri = Uri.parse(link.href);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(uri);
					startActivity(intent);
				}

			} else if (link.rel != null && (link.rel.compareToIgnoreCase("http://opds-spec.org/acquisition") == 0
					|| link.rel.compareToIgnoreCase("http://opds-spec.org/acquisition/open-access") == 0
					|| link.rel.compareToIgnoreCase("http://opds-spec.org/acquisition/sample") == 0)) {
				showPopupMenu(view, position);
			}
		} else if (entry.links != null && entry.links.size() > 0) {
			showPopupMenu(view, position);
		} else if (entry.link != null) {
			// The catalog name is captured only on the first step away from the root, so deeper
			// entries leave the title alone.
			if (mDeque.size() == 0) {
				m_catalogName = entry.title;
			}
			if (mHashMap.get(entry.link) != null) {
				mDeque.push(mEntryList);
				mEntryList = mHashMap.get(entry.link);
				doSetAdapter();
			} else {
				new FetchFeedTask(getActivity(), entry.link, ++mProcessId).execute();
			}
		}
	}

	/**
	 * Menu item ids are CONTEXT_MENUID_BASE plus the index in links, so a click maps back to its
	 * link. Ids outside that range are ignored.
	 */
	private void showPopupMenu(View view, int position) {
		final EntryModel feed = mEntryList.get(position);
		if (feed.links == null)
			return;
		final PopupMenu popup = new PopupMenu(getActivity(), view);

		// Each label is the link title, or its MIME type if it has no title, plus the size when a
		// length is given.
		for (int i = 0; i < feed.links.size(); ++i) {
			LinkModel link = feed.links.get(i);
			String title;
			if (link.title != null) {
				title = link.title;
			} else {
				title = link.type;
			}
			// The length is a byte count held as text; below 1 MiB it is shown in KB, otherwise in
			// MB, with one decimal place. Examples: 1536 gives "(1.5 KB)", 3145728 gives "(3.0
			// MB)", and 0 gives "(0.0 KB)".
			if (link.length != null) {
				double length = Double.parseDouble(link.length);
				float size;
				String unit = "KB";
				if (length == 0) {
					size = 0;
				} else if (length < 1024 * 1024) {
					size = (float) length / 1024;
				} else {
					size = (float) length / (1024 * 1024);
					unit = "MB";
				}
				title = title + "(" + String.format("%.1f ", size) + unit + ")";
			}
			popup.getMenu().add(0, CONTEXT_MENUID_BASE + i, 0, title);
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId() - CONTEXT_MENUID_BASE;
				if (id >= 0 && id < feed.links.size()) {
					final LinkModel link = feed.links.get(id);
					if (link.type.startsWith("application/atom+xml")) {
						if (link.rel != null && link.rel.startsWith("search")) {
							final EditText editText = new EditText(getActivity());
							editText.setSingleLine();
							new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.str_search))
									.setView(editText).setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											String query = editText.getText().toString();
											try {
												query = URLEncoder.encode(query, "UTF-8");
												String url = link.href.replace("{searchTerms}", query);
												url = url.replaceAll("\\{[a-zA-Z0-9:\\?]+\\}", "");
												new FetchFeedTask(getActivity(), url, ++mProcessId).execute();
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										}
									}).show();
						} else {
							if (mHashMap.get(link.href) != null) {
								mDeque.push(mEntryList);
								mEntryList = mHashMap.get(link.href);
								doSetAdapter();
							} else {
								new FetchFeedTask(getActivity(), link.href, ++mProcessId).execute();
							}
						}
					} else if (link.type.compareToIgnoreCase("text/html") == 0) {
						Uri uri = Uri.parse(link.href);
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(uri);
						startActivity(intent);
					} else if (link.rel != null && (link.rel.compareToIgnoreCase("http://opds-spec.org/acquisition") == 0
							|| link.rel.compareToIgnoreCase("http://opds-spec.org/acquisition/open-access") == 0
							|| link.rel.compareToIgnoreCase("http://opds-spec.org/acquisition/sample") == 0)) {
						// The file is fetched in the background, and onSuccessTask opens it once
						// saved.
						download(link.href);
					}
				}
				// Returning false leaves the click unmarked as consumed; the handling above has
				// already run.
				return false;
			}
		});
		popup.show();
	}

	/**
	 * Edit and delete change the saved library, so they are offered only at the root, where
	 * position indexes the root list.
	 */
	private void linkLongClicked(View view, final int position) {
		if (mDeque.size() > 0) {
			return;
		}
		final PopupMenu popup = new PopupMenu(getActivity(), view);
		popup.inflate(R.menu.options_menu);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				final EntryModel entry = mEntryList.get(position);
				switch (item.getItemId()) {
				case R.id.menu_edit:
					editLibrary(position, entry.title, entry.link);
					break;
				case R.id.menu_delete:
					deleteLibrary(position);
					break;
				}
				return false;
			}
		});
		popup.show();
	}

	/**
	 * The dialog returns title, URL and the same position, which onActivityResult passes to
	 * updateLibrary.
	 */
	public void editLibrary(int position, String title, String link) {
		Intent intent = new Intent();
		intent.setClass(LibraryFragment.this.getContext(), EditLibraryDialog.class);
		intent.putExtra(EditLibraryDialog.INTENT_LIBRARY_TITLE, title);
		intent.putExtra(EditLibraryDialog.INTENT_LIBRARY_URL, link);
		intent.putExtra(EditLibraryDialog.INTENT_LIBRARY_POSITION, position);
		startActivityForResult(intent, REQCODE_EDIT_LIBRARY);
	}

	/**
	 * Once confirmed, the entry is removed from the root list, the view is refreshed and the file
	 * is rewritten. The pop loop does nothing when called from the long-press menu, which appears
	 * only at the root.
	 */
	private void deleteLibrary(final int position) {
		new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.str_remove_file_YesNo))
				.setNeutralButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						while (mDeque.size() > 0) {
							mEntryList = mDeque.pop();
						}
						mEntryList.remove(position);
						doSetAdapter();
						saveLibrary();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * A position of -1, which is also the default when the extra is absent, appends a new entry.
	 * Any other value replaces the entry at that index. The list is returned to the root first
	 * because only the root list is saved.
	 */
	public void updateLibrary(int position, String title, String url) {
		while (mDeque.size() > 0) {
			mEntryList = mDeque.pop();
		}
		if (position == -1) {
			mEntryList.add(new EntryModel(title, url, url, null, null, null, null));
		} else {
			// Removing and then inserting at the same index keeps the order. Example: with five
			// entries, position 2 replaces the third and the count stays five.
			mEntryList.remove(position);
			mEntryList.add(position, new EntryModel(title, url, url, null, null, null, null));
		}
		doSetAdapter();
		saveLibrary();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQCODE_EDIT_LIBRARY:
			if (resultCode == Activity.RESULT_OK) {
				String title = data.getStringExtra(EditLibraryDialog.INTENT_LIBRARY_TITLE);
				String url = data.getStringExtra(EditLibraryDialog.INTENT_LIBRARY_URL);
				int position = data.getIntExtra(EditLibraryDialog.INTENT_LIBRARY_POSITION, -1);
				// A missing or empty title discards the result, so nothing is changed or saved.
				if (title != null && title.length() > 0) {
					updateLibrary(position, title, url);
				}
			}
			break;
		default:
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Downloads only when MainActivity reports connectivity, passing the URL and the data path
	 * from Settings to the task; otherwise it shows a toast.
	 */
	public void download(String url) {
		if (MainActivity.checkConnectivity(getActivity())) {
			DownloadTask task = new DownloadTask(getActivity(), this, true);
			task.execute(url, Settings.getDataPath(getActivity()));
		} else {
			Toast.makeText(getActivity(), getString(R.string.str_disactive), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onSuccessTask(String fileName) {
		File file = new File(fileName);
		if (file.exists()) {
			openFileViaIntent(fileName);
		} else {
			Toast.makeText(getActivity(), getString(R.string.str_notfound), Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onFailedTask(String fileName) {
	}

	/**
	 * The library file lives in the app's external files directory, which is also the default data
	 * path in Settings.
	 */
	private String getAppFilesDir() {
		return getActivity().getExternalFilesDir(null).getAbsolutePath();
	}

	/**
	 * Before API 24 a file URI is used; from 24 on, a content URI from FileProvider with authority
	 * packageName + ".provider" is used, since file URIs may not be handed to other apps there.
	 */
	private void openFileViaIntent(String fileName) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		Uri uri = null;
		if (Build.VERSION.SDK_INT < 24) {
			uri = Uri.fromFile(new File(fileName));
		} else {
			uri = FileProvider.getUriForFile(this.getActivity(),
					this.getActivity().getPackageName() + ".provider", new File(fileName));
		}

		String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
		// If the URL-style parser finds no extension, the text after the last dot is used instead.
		// A name with no dot yields the whole name, since lastIndexOf returns -1 and substring
		// starts at 0.
		if (extension.length() == 0) {
			extension = fileName.substring(fileName.lastIndexOf(".") + 1);
		}
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String type = mime.getMimeTypeFromExtension(extension);
		// For types the platform map doesn't know, fallbacks are chosen by prefix, so an extension
		// such as "epub3" still maps to EPUB.
		if (type == null) {
			if (extension.startsWith("epub")) {
				type = "application/epub+zip";
			}
			if (extension.startsWith("mobi")) {
				type = "application/x-mobipocket-ebook";
			}
			if (extension.startsWith("kindle")) {
				type = "application/x-mobipocket-ebook";
			}
			if (extension.startsWith("pdf")) {
				type = "application/pdf";
			}
		}

		if (type != null) {
			intent.setDataAndType(uri, type);
			// The read grant lets the receiving app open the content URI.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
					| Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		} else {
			// With no type found, no intent is sent and the extension is shown in the toast.
			Toast.makeText(getActivity(), extension + " : unknown MIME type", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fetches and parses a feed off the UI thread. On success, if it is still the newest fetch, it
	 * pushes the current list, makes the parsed list current and caches it by URL.
	 */
	private class FetchFeedTask extends AsyncTask<Void, Void, Boolean> {
		private Context mActivity;
		private String urlLink;
		private int processId;
		/**
		 * Parsed list handed from doInBackground to onPostExecute.
		 */
		private List<EntryModel> mModel;

		public FetchFeedTask(Context activity, String urlLink, int processId) {
			this.mActivity = activity;
			this.urlLink = urlLink;
			this.processId = processId;
		}

		@Override
		protected void onPreExecute() {
			// The spinner stays visible until onPostExecute hides it.
			ProgressBar progressSpinner = LibraryFragment.this.getActivity().findViewById(R.id.progress_spinner);
			progressSpinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... inputs) {
			// An empty URL fails without touching the network.
			if (TextUtils.isEmpty(urlLink))
				return false;

			try {
				URL url = new URL(urlLink);
				URLConnection urlConnection = url.openConnection();
				InputStream stream = urlConnection.getInputStream();
				List<EntryModel> model = null;
				// Setting 0 selects FeedParser, and any other value selects FeedParserSAX.
				if (Settings.getParser(mActivity) == 0) {
					FeedParser fp = new FeedParser();
					model = fp.parseFeed(stream, urlLink);
				} else {
					FeedParserSAX fp = new FeedParserSAX();
					model = fp.parseFeed(stream, urlLink);
				}
				stream.close();
				if (model != null) {
					// The list is switched in onPostExecute on the UI thread, and only by the
					// newest fetch.
					mModel = model;
					return true;
				} else {
					return false;
				}
			} catch (IOException e) {
				// Only IOException is caught; any failure returns false and leaves the list as it
				// was.
				Log.e(TAG, "Error", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// The user has left the screen, and the fragment has no activity to show it in.
			if (LibraryFragment.this.getActivity() == null)
				return;
			// The spinner is hidden for every finished fetch, including outdated ones.
			ProgressBar progressSpinner = LibraryFragment.this.getActivity().findViewById(R.id.progress_spinner);
			progressSpinner.setVisibility(View.INVISIBLE);
			// only the latest request updates the list
			if (success && this.processId == mProcessId) {
				// Pushes the current list, shows the fetched one and caches it under the fetched
				// URL.
				mDeque.push(mEntryList);
				mEntryList = mModel;
				mHashMap.put(urlLink, mEntryList);
				LibraryFragment.this.doSetAdapter();
			}
		}

	}

	/**
	 * True while a feed level sits above the root library.
	 */
	public boolean canBack() {
		return mDeque.size() > 0;
	}

	/**
	 * Returns one level without refetching, and bumps mProcessId so a fetch started before the
	 * back step can't push onto the stack.
	 */
	public void goBack() {
		if (mDeque.size() > 0) {
			mEntryList = mDeque.pop();
			doSetAdapter();
			mProcessId++;
		}
	}

	/**
	 * Pops every level down to the root library, and bumps mProcessId as goBack does; it does
	 * nothing when already at the root.
	 */
	public void goRoot() {
		if (mDeque.size() > 0) {
			while (mDeque.size() > 0) {
				mEntryList = mDeque.pop();
			}
			doSetAdapter();
			mProcessId++;
		}
	}

}
