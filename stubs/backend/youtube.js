// Stands in for the YouTube Data API search (GET /youtube/v3/search): answers from catalogue.json,
// listing the videos whose title holds every word of the query q, maxResults a page, with the
// offset of the next page as its nextPageToken.
const catalogue = require('./catalogue.json');

module.exports = (req, res) => {
  const words = String(req.query.q || '').toLowerCase().split(/\s+/).filter(Boolean);
  const matches = catalogue.filter((video) =>
    words.every((word) => video.title.toLowerCase().includes(word)));
  const pageSize = Number(req.query.maxResults || 5);
  const start = Number(req.query.pageToken || 0);
  const page = matches.slice(start, start + pageSize);
  const thumbnail = (video) => `http://${req.headers.host}/thumbs/${video.videoId}.png`;
  const response = {
    kind: 'youtube#searchListResponse',
    pageInfo: { totalResults: matches.length, resultsPerPage: pageSize },
    items: page.map((video) => ({
      kind: 'youtube#searchResult',
      id: { kind: 'youtube#video', videoId: video.videoId },
      snippet: {
        title: video.title,
        channelTitle: video.channelTitle,
        thumbnails: {
          default: { url: thumbnail(video), width: 120, height: 90 },
          medium: { url: thumbnail(video), width: 320, height: 180 },
          high: { url: thumbnail(video), width: 480, height: 360 },
        },
      },
    })),
  };
  if (start + pageSize < matches.length) {
    response.nextPageToken = String(start + pageSize);
  }
  res.json(response);
};
