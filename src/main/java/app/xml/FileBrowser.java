package app.xml;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.milato.hihz.network.CameraApi;

/**
 * Reads the camera's file listing one page at a time.
 */
public class FileBrowser {
    private final URL configUrl;
    private final int count;
    /**
     * Holds only the latest page; each fetch replaces it.
     */
    private List<FileEntry> files = new ArrayList<FileEntry>();
    private boolean complete;

    public FileBrowser(URL configUrl, int count) {
        this.configUrl = configUrl;
        this.count = count;
    }

    /**
     * Fetches the page of up to count entries that starts at offset and returns the next offset.
     * A short or failed page completes the listing.
     */
    public int fetchFiles(int camIndex, String folder, FileEntry.Format typeFilter, int offset) {
        // Cleared first, so a failed fetch leaves an empty page rather than the previous one.
        files = new ArrayList<FileEntry>();
        try {
            String reply = CameraApi.requestText(new URL(configUrl + "?action=dir&property=" + folder
                    + "&format=" + typeFilter + "&count=" + count + "&from=" + offset + "&camid=" + camIndex));
            // A null reply from requestText makes the StringReader throw, which lands in the catch
            // below.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(reply)));
            int amount = XmlParser.parseDocument(document, folder, files);
            // A page shorter than count means there are no more entries; for example, count 20
            // with 7 back ends the listing.
            complete = amount < count;
            return offset + amount;
        } catch (Exception e) {
            // The offset stays put and the listing ends, so callers stop asking.
            complete = true;
            return offset;
        }
    }

    public List<FileEntry> getFiles() {
        return files;
    }

    public boolean isComplete() {
        return complete;
    }
}
