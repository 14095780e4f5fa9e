/*
 * Stand-in for the app's backend: the comment service, ApiHelper.apiComments() on
 * Hosts.COMMENTS, one path told apart by svc (all GET):
 *   comment         a comment on a post (parentid "P") or a reply (parentid = the comment's id)
 *   getComments     a post's comments (parentid "P") or a comment's replies, newest first
 *   getUsersPost    the people who liked a comment
 *   upvote, downvote, editComment, deleteComment, reportComment   on one comment (Helper.voteComment,
 *                   Helper.commentsMoreOption)
 * Comments are kept in Users.COMMENTS. Their text stays as the app sends it, URL-encoded (the app
 * decodes it to show it). Answers are {success, msg} plus, for the lists, {data: ...}.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class CommentsApi {

    private static final String PATH = "content";

    private CommentsApi() {
    }

    public static void register() {
        Api.route(Hosts.COMMENTS, PATH, "svc", "comment", CommentsApi::post);
        Api.route(Hosts.COMMENTS, PATH, "svc", "getComments", CommentsApi::list);
        Api.route(Hosts.COMMENTS, PATH, "svc", "getUsersPost", CommentsApi::likers);
        Api.route(Hosts.COMMENTS, PATH, "svc", "upvote", req -> vote(req, true));
        Api.route(Hosts.COMMENTS, PATH, "svc", "downvote", req -> vote(req, false));
        Api.route(Hosts.COMMENTS, PATH, "svc", "editComment", CommentsApi::edit);
        Api.route(Hosts.COMMENTS, PATH, "svc", "deleteComment", CommentsApi::delete);
        Api.route(Hosts.COMMENTS, PATH, "svc", "reportComment", CommentsApi::report);
    }

    /** A new comment or reply by userid: {success, data: {commentid}}. */
    private static Reply post(Req req) {
        Users.User author = Users.byGuid(req.param("userid"));
        if (author == null) return result(false, "Please sign in to comment");
        if (req.param("txt").trim().isEmpty()) return result(false, "Please enter your comment");
        String postId = req.param("postid");
        String parentId = req.param("parentid").isEmpty() ? "P" : req.param("parentid");
        if (!parentId.equals("P")) {
            // a reply belongs to the post of the comment it answers
            Users.Comment parent = find(parentId);
            if (parent == null) return result(false, "This comment no longer exists");
            postId = parent.postId;
        }
        if (postId.isEmpty()) return result(false, "No post to comment on");
        Users.Comment comment = new Users.Comment(postId, req.param("serviceId"), author.rguid, req.param("txt"));
        comment.parentId = parentId;
        Users.COMMENTS.add(comment);
        JsonObject data = new JsonObject();
        data.addProperty("commentid", comment.id);
        JsonObject json = status(true, "Comment posted");
        json.add("data", data);
        return Reply.json(json);
    }

    /** {data: {totalComments, comments}}: the comments under parentid, as userid sees them. */
    private static Reply list(Req req) {
        String parentId = req.param("parentid").isEmpty() ? "P" : req.param("parentid");
        Users.User viewer = Users.byGuid(req.param("userid"));
        JsonArray comments = new JsonArray();
        for (int i = Users.COMMENTS.size() - 1; i >= 0; i--) {
            Users.Comment comment = Users.COMMENTS.get(i);
            if (!comment.parentId.equals(parentId)) continue;
            if (parentId.equals("P") && !(comment.postId.equals(req.param("postid"))
                    && comment.serviceId.equals(req.param("serviceId")))) continue;
            comments.add(json(comment, viewer));
        }
        JsonObject data = new JsonObject();
        data.addProperty("totalComments", comments.size());
        data.add("comments", comments);
        JsonObject json = status(true, "");
        json.add("data", data);
        return Reply.json(json);
    }

    /** {data: {user: [FriendProfile]}}: who liked the comment, first liker first. */
    private static Reply likers(Req req) {
        Users.Comment comment = find(req.param("commentid"));
        if (comment == null) return result(false, "This comment no longer exists");
        JsonArray users = new JsonArray();
        for (String guid : comment.ups) {
            Users.User user = Users.byGuid(guid);
            if (user == null) continue;
            JsonObject profile = SocialApi.profile(user, user);
            profile.addProperty("isfriend", 0);
            users.add(profile);
        }
        JsonObject data = new JsonObject();
        data.add("user", users);
        JsonObject json = status(true, "");
        json.add("data", data);
        return Reply.json(json);
    }

    /** An up vote replaces the user's down vote and the other way round; voting twice is refused. */
    private static Reply vote(Req req, boolean up) {
        Users.User user = Users.byGuid(req.param("userid"));
        if (user == null) return result(false, "Please sign in to vote");
        Users.Comment comment = find(req.param("commentid"));
        if (comment == null) return result(false, "This comment no longer exists");
        if (up) {
            if (!comment.ups.add(user.rguid)) return result(false, "You already liked this comment");
            comment.downs.remove(user.rguid);
            return result(true, "Liked");
        }
        if (!comment.downs.add(user.rguid)) return result(false, "You already disliked this comment");
        comment.ups.remove(user.rguid);
        return result(true, "Disliked");
    }

    /** The author's new text (txt, URL-encoded as the app sends it). */
    private static Reply edit(Req req) {
        Users.Comment comment = find(req.param("commentid"));
        if (comment == null) return result(false, "This comment no longer exists");
        if (!comment.author.equals(req.param("userid"))) return result(false, "You can only edit your own comment");
        if (req.param("txt").trim().isEmpty()) return result(false, "please enter the text");
        comment.text = req.param("txt");
        return result(true, "Comment updated");
    }

    /** The author removes the comment and its replies. */
    private static Reply delete(Req req) {
        Users.Comment comment = find(req.param("commentid"));
        if (comment == null) return result(false, "This comment no longer exists");
        if (!comment.author.equals(req.param("userid"))) return result(false, "You can only delete your own comment");
        List<Users.Comment> gone = new ArrayList<>();
        gone.add(comment);
        for (int i = 0; i < gone.size(); i++) {
            for (Users.Comment reply : Users.COMMENTS) {
                if (reply.parentId.equals(gone.get(i).id)) gone.add(reply);
            }
        }
        Users.COMMENTS.removeAll(gone);
        return result(true, "Comment deleted");
    }

    private static Reply report(Req req) {
        Users.User user = Users.byGuid(req.param("userid"));
        if (user == null) return result(false, "Please sign in to report");
        Users.Comment comment = find(req.param("commentid"));
        if (comment == null) return result(false, "This comment no longer exists");
        comment.reports.add(user.rguid);
        return result(true, "Comment reported");
    }

    private static Users.Comment find(String id) {
        for (Users.Comment comment : Users.COMMENTS) {
            if (comment.id.equals(id)) return comment;
        }
        return null;
    }

    /** data/Comment; userVote is "1" or "0" for the viewer's up or down vote. */
    private static JsonObject json(Users.Comment comment, Users.User viewer) {
        Users.User author = Users.byGuid(comment.author);
        int replies = 0;
        for (Users.Comment other : Users.COMMENTS) {
            if (other.parentId.equals(comment.id)) replies++;
        }
        String vote = "";
        if (viewer != null && comment.ups.contains(viewer.rguid)) vote = "1";
        else if (viewer != null && comment.downs.contains(viewer.rguid)) vote = "0";
        JsonObject json = new JsonObject();
        json.addProperty("id", comment.id);
        json.addProperty("postid", comment.postId);
        json.addProperty("parentid", comment.parentId);
        json.addProperty("comments", comment.text);
        json.addProperty("userid", comment.author);
        json.addProperty("username", author == null ? "" : SocialApi.name(author));
        json.addProperty("userimg", author == null ? "" : author.profileImg);
        json.addProperty("upvote", comment.ups.size());
        json.addProperty("userVote", vote);
        json.addProperty("totalchild", replies);
        json.addProperty("platform", "2");
        json.addProperty("timestamp", comment.time / 1000);
        return json;
    }

    private static JsonObject status(boolean success, String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("success", success);
        json.addProperty("msg", msg);
        return json;
    }

    private static Reply result(boolean success, String msg) {
        return Reply.json(status(success, msg));
    }
}
