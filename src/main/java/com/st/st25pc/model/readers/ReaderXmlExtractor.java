/*
 * Loads a reader's capability definition from an XML resource bundled beside this class and turns
 * it into a ReaderCapabilitiesContainer. All the work happens in the constructor. It derives a
 * resource name from the reader name, opens the first matching resource of two folders and parses
 * it with DOM, then fillElements and fillProtocolData walk the reader element and set the
 * container's flags. getReaderCapabilitiesData afterwards returns that container. It throws
 * NOT_SUPPORTED when the constructor never built one because no resource existed, parsing failed
 * or the root had no element children.
 */
package com.st.st25pc.model.readers;

import com.st.st25sdk.STException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReaderXmlExtractor {

    /**
     * Stays null unless fillElements reaches an element child of the root;
     * getReaderCapabilitiesData relies on that null to signal failure.
     */
    private ReaderCapabilitiesContainer mReaderCapabilitiesContainer = null;

    public ReaderXmlExtractor(String xmlFileName) {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // Only plain spaces are replaced, so a reader name such as My Reader maps to the resource
        // My_Reader.xml, and all other characters are kept.
        String xmlFileNameWithNoSpace = xmlFileName.replaceAll(" ", "_");

        InputStream in = null;
        // Both folders are resolved relative to this class's package. Try-with-resources closes
        // both streams on every path out of the block.
        try (InputStream inForFeigReader = getClass().getResourceAsStream("feig/" + xmlFileNameWithNoSpace + ".xml");
             InputStream inForStReader =  getClass().getResourceAsStream("st/" + xmlFileNameWithNoSpace + ".xml")) {
            DocumentBuilder xmlBuilder = builderFactory.newDocumentBuilder();
            // The first folder wins when both hold a file of that name. If neither does, the
            // constructor returns with the container still null.
            if (inForFeigReader != null) {
                in = inForFeigReader;
            }
            else if (inForStReader != null) {
                in = inForStReader;
            } else {
                closeStreams(inForFeigReader, inForStReader);
                return;
            }
            // A parse error or read failure is caught below and only printed, which again leaves
            // the container null.
            Document document = xmlBuilder.parse(in);

            // Recover the root element
            Element root = document.getDocumentElement();
            NodeList rootChildNodes = root.getChildNodes();
            int nbRootChildNodes = rootChildNodes.getLength();

            fillElements(rootChildNodes, nbRootChildNodes);

        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        } finally {
            closeStreams(in);
        }
    }

    /**
     * Each element child of the root is treated as one reader and gets a fresh container, so when
     * there are several reader elements only the last one's data survives. getElementsByTagName
     * searches all descendants, so a matching element nested deeper under the reader still counts.
     * Only the first manufacturer, fastCommand or readerSettings element is used.
     */
    private void fillElements(NodeList rootChildNodes, int nbRootChildNodes) {
        NodeList protocols;
        int nbProtocolsElements;
        //go through every child node under root
        for (int i = 0; i < nbRootChildNodes; i++) {
            //Only element nodes describe a reader, skip the others
            if (rootChildNodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            //retrieve the reader element
            mReaderCapabilitiesContainer = new ReaderCapabilitiesContainer();
            Element reader = (Element) rootChildNodes.item(i);

            //store its attribute "name" (it should be the name of the reader)
            mReaderCapabilitiesContainer.setReaderName(reader.getAttribute("name"));

            Element manufacturer = (Element) reader.getElementsByTagName("manufacturer").item(0);
            if (manufacturer != null){
                mReaderCapabilitiesContainer.setManufacturer(manufacturer.getTextContent());
            } else {
                mReaderCapabilitiesContainer.setManufacturer("");
            }


            Element fastCommand = (Element) reader.getElementsByTagName("fastCommand").item(0);
            if (fastCommand != null) {
                // The comparison is exact and case-sensitive. Text true gives true, while True, or
                // true with surrounding whitespace, gives false, as does a missing element.
                mReaderCapabilitiesContainer.setFastCommand(fastCommand.getTextContent().equals("true"));
            } else {
                mReaderCapabilitiesContainer.setFastCommand(false);
            }

            Element readerSettings = (Element) reader.getElementsByTagName("readerSettings").item(0);
            if (readerSettings != null) {
                mReaderCapabilitiesContainer.setReaderSettings(readerSettings.getTextContent().equals("true"));
            } else {
                mReaderCapabilitiesContainer.setReaderSettings(false);
            }

            protocols = reader.getElementsByTagName("protocol");
            nbProtocolsElements = protocols.getLength();
            // Protocol types not listed in the switch, and protocol elements without a type
            // attribute, match no case and leave their flags false. When the same type appears
            // twice, the later element's text decides.
            for (int j = 0; j < nbProtocolsElements; j++) {
                //loop over the available protocols
                Element protocol = (Element) protocols.item(j);

                //check the type of protocol available from the attribute set in the protocol tag
                switch (protocol.getAttribute("type")) {
                    case "ISO14443A":
                        mReaderCapabilitiesContainer.setIso14443a(protocol.getTextContent().equals("true"));
                        break;
                    case "ISO14443B":
                        mReaderCapabilitiesContainer.setIso14443b(protocol.getTextContent().equals("true"));
                        break;
                    case "SRi":
                        mReaderCapabilitiesContainer.setIso14443Sr(protocol.getTextContent().equals("true"));
                        break;
                    case "TYPE1":
                        mReaderCapabilitiesContainer.setType1(protocol.getTextContent().equals("true"));
                        break;
                    case "TYPE3":
                        mReaderCapabilitiesContainer.setType3(protocol.getTextContent().equals("true"));
                        break;
                    case "PICOPASS1SC":
                        mReaderCapabilitiesContainer.setPicopass1sc(protocol.getTextContent().equals("true"));
                        break;
                    case "PICOPASS2SC":
                        mReaderCapabilitiesContainer.setPicopass2sc(protocol.getTextContent().equals("true"));
                        break;
                    case "ISO15693":
                        mReaderCapabilitiesContainer.setIso15693(protocol.getTextContent().equals("true"));
                        break;
                    case "ISO18092":
                        mReaderCapabilitiesContainer.setIso18092(protocol.getTextContent().equals("true"));
                        break;
                    case "ISO14443BPRIME":
                        mReaderCapabilitiesContainer.setIso14443Bprime(protocol.getTextContent().equals("true"));
                        break;
                }
            }
            // Sets the four ISO flags again from the same protocol elements with the same
            // exact-text rule, so they end with the values the loop above left.
            fillProtocolData(reader);
        }
    }

    /**
     * Reads the protocol list afresh for the given reader and handles only the types ISO14443A,
     * ISO14443B, SRi and ISO15693. The other protocol flags keep whatever fillElements set.
     */
    private void fillProtocolData(Element reader) {
        NodeList protocols = reader.getElementsByTagName("protocol");
        if (protocols != null) {
            int nbProtocolsElements = protocols.getLength();
            for (int j = 0; j < nbProtocolsElements; j++) {
                //loop over the available protocols
                Element protocol = (Element) protocols.item(j);

                //check the type of protocol available from the attribute set in the protocol tag
                switch (protocol.getAttribute("type")) {
                    case "ISO14443A":
                        mReaderCapabilitiesContainer.setIso14443a(protocol.getTextContent().equals("true"));
                        break;
                    case "ISO14443B":
                        mReaderCapabilitiesContainer.setIso14443b(protocol.getTextContent().equals("true"));
                        break;
                    case "SRi":
                        mReaderCapabilitiesContainer.setIso14443Sr(protocol.getTextContent().equals("true"));
                        break;
                    case "ISO15693":
                        mReaderCapabilitiesContainer.setIso15693(protocol.getTextContent().equals("true"));
                        break;
                }
            }
        } else {
            mReaderCapabilitiesContainer.setIso14443a(false);
            mReaderCapabilitiesContainer.setIso14443b(false);
            mReaderCapabilitiesContainer.setIso14443Sr(false);
            mReaderCapabilitiesContainer.setIso15693(false);
        }
    }

    /**
     * Closes each non-null stream and prints any IOException instead of throwing it, so one
     * failing stream does not stop the rest from being closed.
     */
    private void closeStreams(Closeable... streams) {
        for (Closeable myStream : streams) {
            if (myStream == null) {
                continue;
            }
            try {
                myStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the same container object on each call, since the extractor parses only once, in its
     * constructor.
     */
    public ReaderCapabilitiesContainer getReaderCapabilitiesData() throws STException {
        if (mReaderCapabilitiesContainer != null) {
            return mReaderCapabilitiesContainer;
        }
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
}
