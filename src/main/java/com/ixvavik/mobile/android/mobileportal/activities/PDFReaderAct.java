package com.ixvavik.mobile.android.mobileportal.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceDownload;

import java.io.File;
import java.util.List;

/**
 * Shows a downloaded PDF resource through the PDF library: its title (or file name) and its
 * number of pages. Started with the extra KEY_PDF_URL, the resource_url of the PDF; the file is
 * the one the download of that resource was stored under in the app's files directory.
 */
public class PDFReaderAct extends IxvaVikActivity {

    public static final String KEY_PDF_URL = "KEY_PDF_URL";

    private Document mDocument;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_reader);

        // The download manager opens PDFs without initialising the library first
        Global.Init(this);

        String url = getIntent().getStringExtra(KEY_PDF_URL);
        ResourceDownload download = findDownload(url);
        File file = null;
        if (download != null && download.getFileName() != null) {
            file = new File(getFilesDir(), download.getFileName());
        } else if (url != null && Utils.urlToFilename(url) != null) {
            file = new File(getFilesDir(), Utils.urlToFilename(url));
        }

        TextView nameTv = (TextView) findViewById(R.id.pdf_reader_name);
        TextView pagesTv = (TextView) findViewById(R.id.pdf_reader_pages);

        mDocument = new Document();
        if (file != null && mDocument.Open(file.getPath(), null) == 0) {
            String name = download != null && !TextUtils.isEmpty(download.getTitle()) ? download.getTitle() : file.getName();
            nameTv.setText(name);
            pagesTv.setText(getString(R.string.pdf_reader_pages, mDocument.GetPageCount()));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(name);
            }
        } else {
            nameTv.setText(file != null ? file.getName() : url);
            pagesTv.setText(R.string.pdf_reader_open_error);
        }
    }

    /**
     * Finds the download of the selected sitting whose resource has the given URL.
     *
     * @param url resource_url of the PDF.
     * @return the download record, or null if none is known.
     */
    private ResourceDownload findDownload(String url) {
        List<ResourceDownload> downloads = IxvaVikApplication.getModel().getDownloadList();
        if (url != null && downloads != null) {
            for (ResourceDownload download : downloads) {
                if (download.getResource() != null && url.equals(download.getResource().getResource_url())) {
                    return download;
                }
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        if (mDocument != null) {
            mDocument.Close();
        }
        super.onDestroy();
    }
}
